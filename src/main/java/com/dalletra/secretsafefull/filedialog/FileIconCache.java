/*
 * Keeps one shared set of list icons keyed by lower-cased file extension, filled from drawable
 * resources the first time getIcon finds the map empty. Lookups are case-insensitive through
 * Locale.US lower-casing, e.g. "TXT" finds "txt", and any key without an entry gets the default
 * icon. Besides plain extensions the map holds "txt.ok", "zip.ok" and "__folder__".
 */
package com.dalletra.secretsafefull.filedialog;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalletra.secretsafefull.R;

import java.util.HashMap;
import java.util.Locale;

public abstract class FileIconCache {
    private static HashMap<String, Bitmap> iconsByExtension = new HashMap<>(30);

    private static Bitmap defaultIcon;

    static Bitmap getIcon(Resources resources, String extension) {
        synchronized (iconsByExtension) {
            // Only the emptiness check and the load run under the lock; the read below is outside
            // it.
            if (iconsByExtension.size() == 0) {
                loadIcons(resources);
            }
        }
        Bitmap icon = iconsByExtension.get(extension.toLowerCase(Locale.US));
        return icon == null ? defaultIcon : icon;
    }

    /**
     * Calling it again decodes all icons anew and replaces the stored ones.
     */
    public static void loadIcons(Resources resources) {
        defaultIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_default);
        iconsByExtension.put("txt", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_txt));
        iconsByExtension.put("zip", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_zip));
        iconsByExtension.put("txt.ok", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_txt_ok));
        iconsByExtension.put("zip.ok", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_zip_ok));
        iconsByExtension.put("__folder__", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_folder));
    }
}
