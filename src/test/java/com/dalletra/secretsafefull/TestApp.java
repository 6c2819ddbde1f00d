package com.dalletra.secretsafefull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user would, from its launcher activity: first start, login, the next screen.
 */
public final class TestApp {

    public static final String KEY = "secret-key-1";

    private TestApp() {
    }

    /** Runs the main looper (and its delayed posts) until the condition holds; worker threads get time. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs all that is due on the main looper, delayed posts up to a second included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the latest dialog, which must be showing. */
    public static void clickDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog showing");
        }
        dialog.getButton(which).performClick();
        idle();
    }

    /** The launcher activity, created, started and resumed, as the host starts it. */
    public static MasterKeyInput launch() {
        return Robolectric.buildActivity(MasterKeyInput.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Types a key into a key screen and presses OK; returns when the check has been handled. */
    public static void enterKey(Activity keyScreen, String key) {
        EditText input = keyScreen.findViewById(R.id.control_masterkey_key);
        input.setText(key);
        Dialog before = latestDialog();
        keyScreen.findViewById(R.id.control_masterkey_ok).performClick();
        Dialog progress = latestDialog();
        if (progress != before && progress != null) {
            idleUntil(() -> !progress.isShowing());
        }
        idle();
    }

    /** Builds, starts and resumes the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Fresh install: first-call dialog, the key, the init-ok and hints dialogs, then the list. */
    public static SecretList firstStart() {
        MasterKeyInput input = launch();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        enterKey(input, KEY);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        return next(input, SecretList.class);
    }

    /** A later start of the launcher with the given key; the list when the key is right. */
    public static SecretList login(String key) {
        MasterKeyInput input = launch();
        enterKey(input, key);
        return next(input, SecretList.class);
    }

    /** Runs the action and tells whether it asked to end the process (System.exit), which is stopped. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitAttempt();
            }
        });
        try {
            action.run();
            return false;
        } catch (ExitAttempt e) {
            return true;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitAttempt) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static final class ExitAttempt extends SecurityException {
    }
}
