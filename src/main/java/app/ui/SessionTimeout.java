package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalletra.secretsafefull.MasterKeyInput;
import com.dalletra.secretsafefull.SecretSafe;

/**
 * Static state shared by every activity in the process; the timeout defaults to 120 s.
 */
public abstract class SessionTimeout {
    private static long lastActionTime = System.currentTimeMillis();
    private static int timeoutSeconds = 120;
    private static boolean timedOut;

    /**
     * called when a user action should "heartbeat" to avoid timeout
     */
    public static void recordAction(Activity activity) {
        // Also clears the timed-out flag, so later resume checks stop finishing activities.
        lastActionTime = System.currentTimeMillis();
        timedOut = false;
    }

    /**
     * called when resuming (activity) after pause to check if needed to handle timeout
     */
    public static boolean isTimedOut(Activity activity) {
        if (timedOut) {
            activity.finish();
        }
        return timedOut;
    }

    public static void restoreState(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) { // restore state; resume will handle the rest
            // A missing key falls back to now, which restarts the timeout window.
            long latestTouchTime = savedInstanceState.getLong("lastAction", System.currentTimeMillis());
            setLastActionTime(latestTouchTime);
        }
    }

    /**
     * If timeout occurred, then finish and get a new MasterKeyInput
     */
    public static boolean checkTimeout(Activity activity, SecretSafe app) {
        // Integer division truncates to whole seconds. With 120 s, 120999 ms elapsed is not a
        // timeout; 121000 ms is.
        boolean timedOut = ((System.currentTimeMillis() - lastActionTime) / 1000 > timeoutSeconds);
        if (timedOut) {
            // Stays set until recordAction, so activities that check isTimedOut or
            // finishIfTimedOut finish themselves.
            SessionTimeout.timedOut = true;
            startMasterKeyInput(activity); // this will cause the MasterKeyInput to show
            return true;
        } else {
            // A passing check counts as activity and restarts the window.
            lastActionTime = System.currentTimeMillis(); // count as "touched"
            if (app != null) {
                app.registerActivity(activity);
            }
            return false;
        }
    }

    public static void saveState(@SuppressWarnings("unused") Activity activity, Bundle outState) {
        // This key must match the one read in restoreState.
        outState.putLong("lastAction", getLastActionTime());
    }

    public static boolean finishIfTimedOut(Activity activity) {
        if (timedOut) {
            activity.finish(); // is used in resume methods of the activity
        }
        return timedOut;
    }

    private static long getLastActionTime() {
        return lastActionTime;
    }

    /**
     * Starts the MasterKeyInput activity and finishes the given activity
     */
    public static void startMasterKeyInput(Activity activity) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setClass(activity, MasterKeyInput.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void setLastActionTime(long lastActionTime) {
        SessionTimeout.lastActionTime = lastActionTime;
    }

    public static void setTimeoutSeconds(int timeoutSeconds) {
        SessionTimeout.timeoutSeconds = timeoutSeconds;
    }
}
