/*
 * Changes the master key in two steps that share one input field, with the changing flag deciding
 * which step submit runs. In the first step checkMasterKey verifies the current key; code 0
 * switches the intro text, clears the field and sets changing, and code 3 opens the limit dialog,
 * whose OK wipes the database. In the second step the new key is checked for length and every
 * entry is re-encrypted on a worker thread behind a progress dialog. A Handler then posts back to
 * the UI thread, which dismisses the progress dialog and shows result dialog 5; its OK button
 * finishes the activity. Pausing the activity or an isBlocked call resets changing, so an
 * interrupted change starts again by confirming the current key.
 */
package com.dalletra.secretsafefull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.support.CheckResult;
import app.ui.SessionTimeout;
import app.ui.UiUtils;

/************************************************************************
 * Changing the <i>master key</i>.
 ************************************************************************/
public class MasterKeyChange extends MasterKeyActivity {

    /*======================================================================*
     * Attributes
     *======================================================================*/

    /** State: Was the current master key confirmed, so the new one is expected? */
    private boolean changing;

    /** Result of the re-encryption run; the result dialog is shown only if it is not negative. */
    private int entryCount;

    /**
     * After confirmation the field is cleared and reused, so its text at this point is the new
     * key, and dialog 5 reads it again when it formats its message.
     */
    private CharSequence getNewPassword() {
        return this.keyInput.getText();
    }

    /*======================================================================*
     * Private methods
     *======================================================================*/

    /**
     * Re-encrypts all entries with the newly entered <i>master key</i>.
     */
    private void reencryptDatabase() {
        CharSequence pwd = this.getNewPassword();
        // For example "abc" (length 3) only shows a toast; changing stays true, so the next submit
        // retries the second step.
        if (pwd.length() < 4) {
            Toast.makeText(this, R.string.alert_masterkey_to_short, Toast.LENGTH_LONG).show();
            return;
        }
        this.progressDialog = ProgressDialog
            .show(this, "", this.getResources().getString(R.string.alert_reencrypt_progress), true);
        // Created on the UI thread, this handler runs onFinished there even though it is posted
        // from the worker thread.
        final Handler handler = new Handler();
        // Perform re-encryption in the background ...
        final Runnable onFinished = () -> this.onReencryptFinished();
        new Thread() {
            @Override
            public void run() {
                // Written on the worker thread and read in onReencryptFinished only after
                // handler.post has delivered onFinished.
                MasterKeyChange.this.entryCount =
                        MasterKeyChange.this.secretSafe.reEncryptAll(pwd, false);
                // In fake password mode the new key also replaces the stored fake password, both
                // in preferences and in memory.
                if (MasterKeyChange.this.secretSafe.fakePasswordUsed) {
                    // Update fake password ...
                    saveFakePassword(pwd);
                }
                handler.post(onFinished);
            }
        }.start();
    }

    /**
     * Checks the currently entered <i>master key</i>.
     */
    private void checkAndSetMasterKey() {

        CheckResult result;

        try {
            result = this.secretSafe
                .checkMasterKey(this.keyInput.getText(), true);
        }
        catch (final Exception e) {
            // On failure nothing else changes: the input keeps its text and changing stays false.
            this.secretSafe.reportError("Master password check not possible!", e);
            return;
        }

        if (result.message != null) {
            Toast.makeText(this, result.message, result.duration)
                .show();
        }
        // Code 0 means the current key was accepted, and clearing the field prepares it for the
        // new key.
        if (result.code == 0) {
            this.introView.setText(R.string.control_label_masterkey_intro_change2);
            this.keyInput.setText("");
            this.changing = true;
        }
        else if (result.code == 3) {
            // The result code is used directly as the dialog id, and onCreateDialog builds a
            // dialog only for 3 and 5.
            showDialog(result.code);
        }
        else {
            this.keyInput.setText("");
        }

    }

    /**
     * Displays the result of the re-encryption run in a message box.
     */
    private void onReencryptFinished() {
        if (this.progressDialog != null) {
            UiUtils.dismissSafely(this.progressDialog);
            this.progressDialog = null;
        }
        // A negative count shows no result dialog, and the activity stays open.
        if (this.entryCount >= 0) {
            this.showDialog(5);
        }
    }

    /**
     * Called when the "limit for attempts reached" dialog is closed.
     */
    private static void onLimitDialogOk(final MasterKeyChange activity, final DialogInterface dialog, final int which) {
        activity.secretSafe.wipeDatabase(activity);
    }

    private static void onResultDialogOk(final MasterKeyChange activity, final DialogInterface dialog, final int which) {

        activity.finish();

    }
    /**
     * Method for saving a "fake" password directly. Called from "Change".
     * @param clearPassword The new password in clear text.
     */
    private void saveFakePassword(final CharSequence clearPassword) {

        // The fake password is kept in clear text under preference_fake_password and mirrored into
        // secretSafe.fakePassword.
        final String clearPasswordStr = clearPassword.toString();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_fake_password", clearPasswordStr);
        editor.apply();
        this.secretSafe.fakePassword = clearPasswordStr;
    }

    /*======================================================================*
     * Overridden and overloaded methods
     *======================================================================*/

    @Override
    protected int getIntroTextId() {

        return R.string.control_label_masterkey_intro_change1;

    }

    @Override
    protected boolean isBlocked() {
        // Resetting here means any blocked or resumed start falls back to confirming the current
        // key first.
        this.changing = false;
        return SessionTimeout.isTimedOut(this);
    }

    @Override
    public void cancelInput() {

        // Cancelling only closes this screen and leaves the master key unchanged.
        this.finish();

    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        String msg;

        switch (id) {

        // Limit of attempts reached
        case 3:
            msg = this.getResources().getString(R.string.alert_limit_reached_text);
            return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.alert_limit_reached_title)
            .setMessage(msg)
            .setNeutralButton(R.string.alert_dialog_ok,
                              (dialog, which) -> onLimitDialogOk(this, dialog, which))
            .create();

        // Re-encryption finished
        case 5:
            // The format arguments are the count of re-encrypted entries and the new key as it
            // currently stands in the input field.
            msg = String.format(this.getResources().getString(R.string.alert_reencrypt_ok_text),
                                this.entryCount,
                                this.getNewPassword());
            return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setTitle(R.string.alert_reencrypt_ok_title)
            .setMessage(msg)
            .setNeutralButton(R.string.alert_dialog_ok,
                              (dialog, which) -> onResultDialogOk(this, dialog, which))
            .create();

        // Ids other than 3 and 5 produce no dialog.
        default:
            return null;

        }

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Restores the timeout state written by onSaveInstanceState.
        SessionTimeout.restoreState(this, savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        SessionTimeout.saveState(this, outState);
    }

    @Override
    public void submit(final boolean hide) {

        // Each submit counts as user activity before either step runs.
        SessionTimeout.recordAction(this);

        if (this.changing) {
            this.reencryptDatabase();
            // The keyboard is hidden only in the second step, after re-encryption has started.
            if (hide) {
                UiUtils.hideKeyboard(this, this.keyInput);
            }
        }
        else {
            this.checkAndSetMasterKey();
        }

    }

    @Override
    protected boolean handlePause() {
        // Leaving the screen drops back to step one, and returning false lets the base class
        // continue with its own pause handling.
        this.changing = false;
        return false;
    }

    @Override
    protected boolean handleResume() {
        return SessionTimeout.checkTimeout(this, this.secretSafe);
    }

    @Override
    protected boolean handleStart() {
        return SessionTimeout.finishIfTimedOut(this);
    }

}
