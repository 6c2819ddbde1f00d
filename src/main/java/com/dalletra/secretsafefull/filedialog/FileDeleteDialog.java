/*
 * Lets the user pick a writable file from the browser, optionally limited by a regex from the
 * launching intent, asks for confirmation, then deletes it through SecretFileOps. Choosing a file
 * stores it in fileToDelete and shows managed dialog 1, whose message is built from that field.
 * Yes runs the delete and reports the outcome; both buttons reset the session timer and remove the
 * dialog. OK is enabled only while a file is stored.
 */
package com.dalletra.secretsafefull.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.BaseBundle;

import com.dalletra.secretsafefull.R;

import java.io.File;

import secrets.SecretFileOps;
import app.support.ResultInfo;
import app.ui.SessionTimeout;

public class FileDeleteDialog extends FileBrowseActivity {

    /**
     * File awaiting confirmation; it also decides whether OK is enabled, so it is changed only
     * through setFileToDelete.
     */
    private File fileToDelete;
    /**
     * Regex from the caller's intent extra; null accepts any name.
     */
    private String namePattern;

    // ------------------------------------------------------------------------
    // Dialog creation and dialog handling
    // ------------------------------------------------------------------------

    /**
     * Modal alert dialog asking to confirm something with a simple yes/no pair of buttons.
     *
     * @param message Message text to show.
     */
    private Dialog createConfirmDialog(final String message, final int dialogId) {
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes,
                        (dialog, which) -> onConfirmYes(this, dialogId, dialog, which))
                .setNegativeButton(R.string.alert_dialog_no,
                        (dialog, which) -> onConfirmNo(this, dialogId, dialog, which))
                .create();
    }

    /**
     * Runs the write-mode check before deleting. On success it clears the selection, which turns
     * OK off until another file is chosen.
     */
    private void deleteSelectedFile() {

        // A nonzero result from the check is shown to the user together with its error text, and
        // nothing is deleted.
        int errorCode = SecretFileOps.checkSecretFile(fileToDelete.getAbsolutePath(), SecretFileOps.MODE_WRITE);
        if (errorCode != 0) {
            final String message = String.format(getResources().getString(R.string.alert_backup_delete_sd_err),
                    fileToDelete, SecretFileOps.errorMessage(errorCode));
            showInfoDialog(message);
            return;
        }
        errorCode = SecretFileOps.deleteSecretFile(fileToDelete.getAbsolutePath(), true);
        if (errorCode == 0) {
            final String message = String.format(getResources().getString(R.string.alert_backup_delete_sd),
                    fileToDelete);
            showInfoPopup(message);
            setFileToDelete(null);
        } else {
            final String message = String.format(getResources().getString(R.string.alert_backup_delete_sd_err),
                    fileToDelete, SecretFileOps.errorMessage(errorCode));
            showInfoPopup(message);
        }
    }

    /**
     * Not static because the yes path deletes through instance state. The dialog is removed only
     * after the delete has run.
     */
    private void onConfirmYes(final Activity activity, final int dialogId, final DialogInterface dialog, final int which) {
        SessionTimeout.recordAction(activity);
        if (dialogId == 1) { // delete file
            deleteSelectedFile();
        }
        activity.removeDialog(dialogId);
    }

    private static void onConfirmNo(final Activity activity, final int dialogId, final DialogInterface dialog, final int which) {
        SessionTimeout.recordAction(activity);
        activity.removeDialog(dialogId);
    }

    /**
     * Managed dialogs are cached per id until removeDialog. Because both handlers remove dialog 1,
     * each showDialog(1) rebuilds the message from the current fileToDelete, which must be set
     * first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            final String message = String.format(getResources().getString(R.string.alert_delete_backup),
                    fileToDelete);
            return createConfirmDialog(message, id);
        } else
            return super.onCreateDialog(id);
    }

    // ------------------------------------------------------------------------
    // Perform file selection and button binding
    // ------------------------------------------------------------------------

    private void setFileToDelete(final File file) {
        fileToDelete = file;
        okButton.setEnabled(file != null);
    }

    /**
     * Setup UI for this dialog : Change caption, handle OK and CANCEL button.
     */
    @Override
    protected void setupContent() {
        setFileToDelete(null);
        fileLabel.setText(R.string.browse_file_delete);

        // The name field only displays a default name; delete targets come from the list. OK stays
        // off until onFileChosen supplies a file.
        fileNameEdit.setEnabled(false);
        final BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("EXTRA_FILE_NAME_PATTERN")) {
                namePattern = extras.getString("EXTRA_FILE_NAME_PATTERN");
            }
            if (extras.containsKey("EXTRA_DEFAULT_FILE_NAME")) {
                fileNameEdit.setText(extras.getString("EXTRA_DEFAULT_FILE_NAME"));
            }
        }
    }

    @Override
    protected void onFileSelected(final File file) {
        if (acceptsFile(file)) {
            super.onFileSelected(file);
        }
    }

    @Override
    protected boolean acceptsFile(final File file) {
        // Non-writable files are rejected before the pattern is tried. String.matches must fit the
        // whole name, so .*\.bak accepts a.bak but not a.bak.old.
        if (!file.canWrite()) {
            return false;
        }
        return namePattern == null || file.getName().matches(namePattern);
    }

    @Override
    protected ResultInfo validateFile(final File file) {
        // Every file passes validation here; filtering is left to acceptsFile.
        return ResultInfo.EMPTY;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_file_select;
    }

    @Override
    protected void onFileChosen(final File file) {
        // A null file ends the activity with nothing selected. Otherwise the file is stored before
        // showDialog(1), because the confirm message reads it.
        if (file != null) {
            setFileToDelete(file);
            showDialog(1);
        } else {
            setFileToDelete(null);
            finish();
        }
    }
}
