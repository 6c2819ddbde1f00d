/*
 * Exits the app when the screen turns off. register creates a single receiver for
 * ACTION_SCREEN_OFF and registers it with the given SecretSafe. Later calls change nothing, even
 * with another app object. Each broadcast reads exitOnScreenOff at that moment, so the setting can
 * change after registration.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalletra.secretsafefull.SecretSafe;

public class ScreenOffReceiver extends BroadcastReceiver {
    private SecretSafe safe;
    private static ScreenOffReceiver instance;

    // A screen off receiver

    private ScreenOffReceiver(SecretSafe app) {
        this.safe = app;
    }

    public static void register(SecretSafe app) {
        if (instance == null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            instance = new ScreenOffReceiver(app);
            app.registerReceiver(instance, intentFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && safe.exitOnScreenOff) {
            safe.exitApp(null);
        }
    }

}
