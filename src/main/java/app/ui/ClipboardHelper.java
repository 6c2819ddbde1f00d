/*
 * Puts a value on the system clipboard and wipes it later. copyToClipboard stores the value,
 * raises the context's exit-pending flag and may show a toast. It then sets the static clearTime
 * deadline and posts clearAfterDelay for five seconds past it. clearAfterDelay acts only once that
 * deadline has passed, then resets it to 0. Because clearTime is shared, a newer copy moves the
 * deadline forward. With a 30 s timeout, copies at 0 s and 10 s set deadlines of 30 s and 40 s.
 * The callback at 35 s finds 40 s not yet reached and skips, and the one at 45 s clears.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.widget.Toast;

import com.dalletra.secretsafefull.R;
import com.dalletra.secretsafefull.SecretSafe;

public abstract class ClipboardHelper {
    private static long clearTime;

    /**
     * With this method a clipboard entry can be cleared.
     *
     * @param context A SecretSafe context.
     */
    public static void clearClipboard(SecretSafe context) {
        ClipboardManager clipManager = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
        if (clipManager != null) {
            clipManager.setPrimaryClip(ClipData.newPlainText("Overwritten by SecretSafe", ""));
        }
    }

    @SuppressWarnings("deprecation")
    static void copyToClipboard(SecretSafe context, final Activity activity, CharSequence value, int labelId) {
        final ClipboardManager clipManager = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);

        if (clipManager == null) {
            return;
        }
        clipManager.setPrimaryClip(ClipData.newPlainText("Stored by SecretSafe", value));
        context.setExitPending(true);

        // A labelId of -1 suppresses the toast. Any other label is a format string that receives
        // the timeout in seconds.
        if (labelId != -1) {
            Toast.makeText(context, String.format(context.getResources().getString(labelId),
                    SecretSafe.clipboardTimeout), Toast.LENGTH_LONG).show();
        }
        clearTime = System.currentTimeMillis() + SecretSafe.clipboardTimeout * 1000;
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // looper thread. The extra 5000 ms ensures clearTime has passed when the callback fires.
        handler.postDelayed(() -> ClipboardHelper.clearAfterDelay(clipManager, context, activity), SecretSafe.clipboardTimeout * 1000 + 5000);
    }

    private static void clearAfterDelay(ClipboardManager clipManager, SecretSafe context, Activity activity) {
        if ((clearTime > 0) && (System.currentTimeMillis() >= clearTime)) {
            if (SecretSafe.clipboardOverwrite) {
                // Writes nineteen decoy values, 19 down to 1, 50 ms apart, before the final empty
                // entry. This holds the handler's thread for roughly a second.
                for (int i = 19; i > 0; i--) {
                    clipManager.setPrimaryClip(ClipData.newPlainText(
                            "Overwritten by SecretSafe (" + i + ")", Integer.toString(i)));
                    try {
                        //noinspection BusyWait
                        Thread.sleep(50);
                    } catch (InterruptedException interruptedException) {
                        /* do nothing */
                    }
                }
                clipManager.setPrimaryClip(ClipData.newPlainText("Overwritten by SecretSafe", ""));
            } else {
                clipManager.setPrimaryClip(ClipData.newPlainText("Overwritten by SecretSafe", ""));
            }

            context.setExitPending(false);
            if (UiUtils.isSamsungDevice() && !SecretSafe.clipboardOverwrite) {
                // Samsung devices may not clear the clipboard without overwriting
                Toast.makeText(activity, String.format(activity.getResources().getString(R.string.alert_clipboard_cleared_FAIL), UiUtils.deviceName()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.alert_clipboard_cleared, Toast.LENGTH_SHORT).show();
            }
            clearTime = 0;
        }
    }

    @SuppressWarnings("SameReturnValue")
    static AlertDialog.Builder createDialogBuilder(Activity activity, int theme) {
        return new AlertDialog.Builder(activity, theme);
    }
}
