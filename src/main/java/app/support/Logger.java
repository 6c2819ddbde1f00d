/*
 * Routes tagged log calls through one static sink, so callers never hold a logger object. The
 * built-in sink discards every message, so info, debug, warn and error currently produce no
 * output. logDeviceInfo works separately: it writes device, storage directory and storage volume
 * details straight to the Android log, and only when debug logging is enabled for its tag. The
 * static methods read the sink from a single instance created when the class loads.
 */
package app.support;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.List;

public final class Logger
{
    /**
     * Receives each forwarded call; warn and error also get the throwable passed to the facade,
     * unchanged.
     */
    public interface LogSink
    {
        void info(String tag, String message);
        void debug(String tag, String message);
        void warn(String tag, String message, Throwable throwable);
        void error(String tag, String message, Throwable throwable);
    }

    /**
     * The one instance every static method uses. Its anonymous sink has empty bodies, so a
     * different sink passed here is what would make the facade produce output.
     */
    private final static Logger instance = new Logger( new LogSink() {
        @Override
        public void info(String tag, String message)
        {
            // NO LOGGING - ANDROID
        }
        @Override
        public void debug(String tag, String message)
        {
            // NO LOGGING - ANDROID
        }
        @Override
        public void warn(String tag, String message, Throwable throwable)
        {
            // NO LOGGING - ANDROID
        }
        @Override
        public void error(String tag, String message, Throwable throwable)
        {
            // NO LOGGING - ANDROID
        }
    });

    /**
     * Final and set only by the private constructor, so the sink cannot change after the class has
     * loaded.
     */
    private final LogSink sink;

    private Logger(final LogSink sink)
    {
        this.sink = sink;
    }

    public static void debug(String tag, String message)
    {
        // Forwards unchanged; no filtering by tag or level happens in the facade.
        instance.sink.debug(tag, message);
    }

    public static void info(String tag, String message)
    {
        instance.sink.info(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable)
    {
        instance.sink.warn(tag, message, throwable);
    }

    public static void error(String tag, String message, Throwable throwable)
    {
        instance.sink.error(tag, message, throwable);
    }

    public static void logDeviceInfo( Context context )
    {
        // Returns at once unless DEBUG is loggable for this tag. Android's default level for a tag
        // is INFO, so by default nothing is written.
        if (!Log.isLoggable("secretsafefull.UI", Log.DEBUG)) {
            return;
        }

        // Any exception from the platform queries is caught and printed, so this diagnostic never
        // stops its caller.
        try {
            Log.i("secretsafefull.UI", " Build.VERSION.SDK_INT                           = " + Build.VERSION.SDK_INT);
            Log.i("secretsafefull.UI", " Build.MANUFACTURER                              = " + Build.MANUFACTURER);
            Log.i("secretsafefull.UI", " Build.MODEL                                     = " + Build.MODEL);
            Log.i("secretsafefull.UI", " Build.PRODUCT                                   = " + Build.PRODUCT);
            Log.i("secretsafefull.UI", " context.getFilesDir()                           = " + context.getFilesDir());
            Log.i("secretsafefull.UI", " context.getExternalFilesDir(null)               = " + context.getExternalFilesDir(null));

            // getExternalFilesDirs can contain null entries for storage that is not currently
            // available. Those entries are skipped so the removable and emulated checks never
            // receive a null file.
            File[] externalFileDirs = context.getExternalFilesDirs(null);
            for (int i = 0; i < externalFileDirs.length; i++) {
                File file = externalFileDirs[i];
                if (file != null) {
                    Log.i("secretsafefull.UI", " context.getExternalFilesDirs[" + i + "](null)           = " + file);
                    Log.i("secretsafefull.UI", "  - removable                                    = " + Environment.isExternalStorageRemovable(file));
                    Log.i("secretsafefull.UI", "  - emulated                                     = " + Environment.isExternalStorageEmulated(file));
                }
            }
            Log.i("secretsafefull.UI", " Environment.getExternalStorageDirectory()       = " + Environment.getExternalStorageDirectory());
            // Both public-directory lines share one label; the first shows the documents directory
            // and the second the downloads directory.
            Log.i("secretsafefull.UI", " Environment.getExternalStoragePublicDirectory() = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
            Log.i("secretsafefull.UI", " Environment.getExternalStoragePublicDirectory() = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            Log.i("secretsafefull.UI", " Environment.getRootDirectory()                  = " + Environment.getRootDirectory());
            Log.i("secretsafefull.UI", " Environment.getDataDirectory()                  = " + Environment.getDataDirectory());
            Log.i("secretsafefull.UI", " Environment.isExternalStorageRemovable()        = " + Environment.isExternalStorageRemovable());
            Log.i("secretsafefull.UI", " Environment.isExternalStorageEmulated()         = " + Environment.isExternalStorageEmulated());

            // getStorageVolumes exists only from API level 24 (N), so older devices skip the
            // volume listing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A null system service would throw on the next call and end up in the catch block
                // below.
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                for (int i = 0; i < storageVolumes.size(); i++) {
                    StorageVolume sv = storageVolumes.get(i);
                    if (sv != null) {
                        Log.i("secretsafefull.UI", " storageManager.getStorageVolumes[" + i + "]()           = " + sv);
                        Log.i("secretsafefull.UI", " - isPrimary   = " + sv.isPrimary());
                        Log.i("secretsafefull.UI", " - isRemovable = " + sv.isRemovable());
                        Log.i("secretsafefull.UI", " - isEmulated  = " + sv.isEmulated());
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
