/*
 * Backs up, restores and wipes the stored secrets: plain text export and import, export and import
 * of password-encrypted zip files, deletion of backup files, and a full reset. Buttons start
 * picker or system activities under request codes, and onActivityResult routes each result to a
 * writer, a reader or a password prompt. Encrypted work and the apply step of an import run on
 * plain threads that store an OperationResult in the shared result field and post a callback to
 * the main thread, which shows one of the managed dialogs with ids 0 to 12. An import is previewed
 * first, and only after confirmation is the saved text applied. When started with the
 * EXTRA_URI_TO_SYNC_FROM extra, it imports that URI directly and sets RESULT_OK on leaving.
 */
package com.dalletra.secretsafefull;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.secretsafefull.filedialog.FileDeleteDialog;
import com.dalletra.secretsafefull.filedialog.FileIconCache;
import com.dalletra.secretsafefull.filedialog.FileOpenDialog;
import com.dalletra.secretsafefull.filedialog.FileSelectDialog;
import com.dalletra.secretsafefull.persistence.CustomFileProvider;
import com.dalletra.secretsafefull.ui.ErrorHandler;

import java.io.File;
import java.io.IOException;

import secrets.BackupStorage;
import app.support.ChangeTally;
import support.OperationResult;
import app.support.TextUtil;
import app.ui.SessionTimeout;
import app.ui.UiUtils;

/**
 * Activity for exporting, importing and resetting the stored secrets.
 */
public class ImportExport extends Activity {
    private static final String TAG = "secretsafefull.UI";

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult: SYNC is the text
     * import picker, IMPORT the zip import picker, EXPORT the text save target, INPUT_FILE the zip
     * save target, and SAF_CREATE_FILE the system create-document screen.
     */
    private static final int REQUEST_CODE_SYNC = 1;
    private static final int REQUEST_CODE_IMPORT = 2;
    private static final int REQUEST_CODE_EXPORT = 3;
    private static final int REQUEST_CODE_INPUT_FILE = 4;
    private static final int REQUEST_CODE_SAF_CREATE_FILE = 12;
    /**
     * Request code for the storage permission; only this code is checked in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SD = 123;

    /**
     * Last orientation seen, set in onStart and compared in onConfigurationChanged to decide
     * whether to restart the screen.
     */
    private int orientation;
    private SecretSafe app;
    private TextView statusText;
    private TextView infoText;
    /**
     * Export destination from a save picker; also named in messages and used for the share MIME
     * type and the suggested SAF title.
     */
    private File targetFile;
    /**
     * Backup file being imported: from a picker, from a file URI, or the temp copy of a content
     * URI.
     */
    private File sourceFile;
    /**
     * Document URI returned by the create-document screen; when non-null, both export writers and
     * sharing use it instead of targetFile.
     */
    private Uri targetUri;
    /**
     * Set only when a content URI was copied to a temp file; describeTarget then prefers it over
     * the file path in messages.
     */
    private Uri sourceUri;
    /**
     * Plain text of the last parsed backup, stored by parseBackupCsv so confirming dialog 5 can
     * apply it later.
     */
    private String csvText;
    /**
     * Export password held while the non-ASCII warning, dialog 3, is open; both of its buttons
     * clear it.
     */
    private CharSequence pendingPassword;

    /**
     * Non-null while a background job shows progress; encryptExport ignores calls while it is set,
     * and onConfigurationChanged skips its restart.
     */
    private ProgressDialog progressDialog;

    /**
     * Last outcome, written by worker threads and the parsers and read by the main-thread
     * callbacks and when dialogs 5 and 6 are built. Codes used here: 0 ready or done, 1 nothing to
     * change, 2 wrong password, 3 error.
     */
    private OperationResult result;
    /**
     * Counts from the last applied import; null after a failed import, so onSyncFinished shows the
     * error instead.
     */
    private ChangeTally importTally;
    /**
     * True when started with a sync URI; leaving then sets RESULT_OK, and a finished import drops
     * the source references.
     */
    private boolean finishOnDone;

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle state) {
        UiUtils.setHomeEnabled(this, true);
        super.onCreate(state);
        // When this returns true, setup stops before app, the layout and the text fields are
        // assigned.
        if (SessionTimeout.finishIfTimedOut(this)) {
            return;
        }
        UiUtils.setHomeAsUp(this, true);
        app = (SecretSafe) getApplication();
        FileIconCache.loadIcons(getResources());
        setContentView(R.layout.backup_window);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        UiUtils.setSecureWindow(this);
        infoText = findViewById(R.id.backup_label_intro);
        TextView pathText = findViewById(R.id.backup_label_intro_path);
        // The intro shows the current item count; it is rebuilt after a reset and after an import.
        infoText.setText(buildIntroText());
        pathText.setText(app.getBackupDirectory());
        Button exportSdcard = findViewById(R.id.control_backup_export_sdcard);
        Button exportSdcardAes = findViewById(R.id.control_backup_export_sdcard_aes);
        Button importSdcard = findViewById(R.id.control_backup_import_sdcard);
        Button importSdcardAes = findViewById(R.id.control_backup_import_sdcard_aes);
        Button clearDb = findViewById(R.id.control_backup_clear_db);
        Button clearTxt = findViewById(R.id.control_backup_clear_backup_txt);
        Button clearAes = findViewById(R.id.control_backup_clear_backup_aes);
        statusText = findViewById(R.id.control_backup_text);
        // Each handler below records user activity for the session timeout before starting its
        // flow, and ignores its other arguments.
        exportSdcard.setOnClickListener(view -> onExportSdcardClick(this, view));
        exportSdcardAes.setOnClickListener(view -> onExportAesClick(this, view));
        importSdcard.setOnClickListener(view -> onImportSdcardClick(this, view));
        importSdcardAes.setOnClickListener(view -> onImportAesClick(this, view));
        clearDb.setOnClickListener(view -> onClearDbClick(this, view));
        clearTxt.setOnClickListener(view -> onClearTxtClick(this, view));
        clearAes.setOnClickListener(view -> onClearAesClick(this, view));
    }

    /**
     * Plain text export starts with hint dialog 11; only its Yes button opens the save picker.
     */
    private void onExportSdcardClick(Activity activity, View view) {
        SessionTimeout.recordAction(activity);
        showTxtHintDialog();
    }

    /**
     * Encrypted export picks the zip target first; the password is asked once the target is
     * accepted.
     */
    private void onExportAesClick(Activity activity, View view) {
        SessionTimeout.recordAction(activity);
        chooseZipSaveTarget();
    }

    private void onImportSdcardClick(Activity activity, View view) {
        SessionTimeout.recordAction(activity);
        openTxtPicker();
    }

    private void onImportAesClick(Activity activity, View view) {
        SessionTimeout.recordAction(activity);
        openBackupFilePicker();
    }

    /**
     * Reset asks for confirmation through dialog 7; only Yes calls resetDatabase.
     */
    private void onClearDbClick(Activity activity, View view) {
        SessionTimeout.recordAction(activity);
        showDialog(7);
    }

    private void onClearTxtClick(Activity activity, View view) {
        SessionTimeout.recordAction(activity);
        openTxtDeleter();
    }

    private void onClearAesClick(Activity activity, View view) {
        SessionTimeout.recordAction(activity);
        openZipDeleter();
    }

    @SuppressWarnings("deprecation")
    private void showExportPasswordDialog() {
        // Dialog 0 is the export password prompt without an extra warning line.
        showDialog(0);
    }

    private void openTxtPicker() {
        // Clears any old status before a new import starts.
        statusText.setText("");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(this, FileOpenDialog.class);
        intent.putExtra("EXTRA_INITIAL_DIR", app.getBackupDirectory());
        // FileOpenDialog starts in the backup directory and receives a pattern matching names like
        // backup-1.txt. The chosen path comes back in the result extra under REQUEST_CODE_SYNC.
        intent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.txt");
        intent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.txt");
        startActivityForResult(intent, REQUEST_CODE_SYNC);
    }

    private void openBackupFilePicker() {
        // On Android 12 (API S) and later, hint dialog 12 comes first, and its Yes opens the zip
        // picker; older versions open the picker at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showDialog(12);
        } else {
            openZipPicker();
        }
    }

    /**
     * Deletion runs in FileDeleteDialog, which is started without a result; the listed files match
     * the same text pattern as the import picker.
     */
    private void openTxtDeleter() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(this, FileDeleteDialog.class);
        intent.putExtra("EXTRA_INITIAL_DIR", app.getBackupDirectory());
        intent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.txt");
        intent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.txt");
        startActivity(intent);
    }

    /**
     * Same picker as the text import, but for backup*.zip names; its result comes back under
     * REQUEST_CODE_IMPORT.
     */
    private void openZipPicker() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(this, FileOpenDialog.class);
        intent.putExtra("EXTRA_INITIAL_DIR", app.getBackupDirectory());
        intent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.zip");
        intent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.zip");
        startActivityForResult(intent, REQUEST_CODE_IMPORT);
    }

    /**
     * Zip counterpart of openTxtDeleter, also started without a result.
     */
    private void openZipDeleter() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(this, FileDeleteDialog.class);
        intent.putExtra("EXTRA_INITIAL_DIR", app.getBackupDirectory());
        intent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.zip");
        intent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.zip");
        startActivity(intent);
    }

    private String buildIntroText() {
        // In landscape, each newline in the template becomes a space. The template then receives
        // the item count through String.format. The local orientation shadows the field and is
        // read fresh from the configuration.
        String intro = getResources().getString(R.string.backup_label_intro);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            intro = intro.replace('\n', ' ');
        }
        return String.format(intro, app.getItemCount());
    }

    @SuppressLint("NewApi")
    private void shareBackupFile() {
        // Returns without any message when targetFile is null or absent from disk.
        if (targetFile == null || !targetFile.exists()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Uri uri;
        if (UiUtils.SDK_AT_LEAST_N) {
            uri = targetUri;
            if (uri == null) {
                try {
                    uri = CustomFileProvider.getContentUri(app, targetFile);
                } catch (Exception e) {
                    ErrorHandler.report(getApplication(), "Cannot use SHARE/SEND function for " + targetFile, e);
                    return;
                }
            }
        } else {
            uri = Uri.parse("file://" + targetFile.getAbsolutePath());
        }
        // The MIME type follows the extension: a .zip name gives application/zip, and any other
        // name gives text/plain.
        intent.setDataAndType(uri, targetFile.getName().endsWith(".zip") ? "application/zip" : "text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles ACTION_SEND, so dialog 9 reports it.
            showDialog(9);
        }
    }

    @SuppressLint("NewApi")
    private void requestStoragePermission() {
        // Runtime permissions exist only from Android M. From Android T this write permission is
        // not requested here. Both cases return early.
        if (!UiUtils.SDK_AT_LEAST_M) {
            return;
        }
        if (UiUtils.SDK_AT_LEAST_T) {
            return;
        }
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises no rationale, this screen shows its own explanation first:
            // OK requests the permission and Cancel closes the activity. When a rationale is
            // advised, the request goes straight to the system.
            if (!shouldShowRequestPermissionRationale(permission)) {
                showPermissionRationale(getResources().getString(R.string.backup_allow_storage),
                        (dialog, which) -> onPermissionRequestClick(dialog, which),
                        (dialog, which) -> onPermissionDeniedClick(dialog, which));
            } else {
                requestPermissions(new String[]{permission}, REQUEST_CODE_SD);
            }
        }
    }

    private void onPermissionRequestClick(DialogInterface dialog, int which) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        requestPermissions(new String[]{permission}, REQUEST_CODE_SD);
    }

    private void onPermissionDeniedClick(DialogInterface dialog, int which) {
        finish();
    }

    private void showPermissionRationale(String rationaleMessage, DialogInterface.OnClickListener onRequest, DialogInterface.OnClickListener onDeny) {
        new AlertDialog.Builder(this)
                .setMessage(rationaleMessage)
                .setPositiveButton(R.string.button_ok, onRequest)
                .setNegativeButton(R.string.button_cancel, onDeny)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is checked. An empty grant array, which the system sends when
        // the request is interrupted, counts as a refusal; the user gets a toast and the screen
        // stays open.
        if (requestCode == REQUEST_CODE_SD
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Log.w(TAG, "ImportExport.onRequestPermissionsResult NOT GRANTED");
            Toast.makeText(this, getResources().getString(R.string.backup_allow_storage_not_granted),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adjusts the menu ("action") bar for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Id 2 is the one onOptionsItemSelected treats as quitting the app.
        MenuItem exitItem = menu.add(0, 2, 0, R.string.menu_exit);
        exitItem.setIcon(R.drawable.ic_menu_exit_holo);
        UiUtils.setAlwaysShown(exitItem, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SessionTimeout.recordAction(this);
        // Every menu action counts as user activity. The home case falls through to case 1, which
        // this menu does not add itself, so finishWithResult still sets RESULT_OK in sync mode.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like the back button
            case 1:
                // finish the menu
                finishWithResult();
                return true;
            case 2:
                // quit the application
                app.exitApp(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates the dialogs managed by this activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // The deprecated showDialog calls this only on the first show of an id, then reuses the
        // dialog until removeDialog(id). Dialogs whose text comes from result or targetFile (5, 6,
        // 8, 10) are therefore removed after use, so the next show rebuilds them with current
        // values. Ids 0 and 2 are export prompts, 1 and 4 import prompts, 3 the charset warning,
        // and 7, 11 and 12 a reset confirmation and hints.
        switch (id) {
            case 0:
                return createExportPasswordDialog(null);
            case 1:
                return createImportPasswordDialog(null);
            case 2:
                // Same prompt as 0, with the too-short warning placed before the usual text.
                return createExportPasswordDialog(getResources().getString(R.string.alert_password_to_short));
            case 3:
                return new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_warning_title)
                        .setMessage(R.string.alert_password_charset)
                        .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> onCharsetWarningYes(this, dialog, which))
                        .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> onCharsetWarningNo(this, dialog, which))
                        .create();
            case 4:
                // Shown after a wrong password; the same import prompt with the retry text first.
                return createImportPasswordDialog(getResources().getString(R.string.alert_backup_from_sdcard_aes_pwd));
            case 5:
                // Without a result there is nothing to confirm. The message joins the preview
                // counts and the confirmation question.
                if (result == null) {
                    return null;
                }
                return createConfirmDialog(result.getMessage()
                        + "\n\n"
                        + getResources().getString(R.string.alert_sync_confirm), id);
            case 6:
                if (result == null) {
                    return null;
                }
                return createInfoDialog(result.getMessage(), id);
            case 7:
                return createConfirmDialog(getResources().getString(R.string.alert_reset_text), id);
            case 8:
                // The message names targetFile, the export just written.
                return createConfirmDialog(String.format(getResources().getString(R.string.alert_send_now), targetFile), id);
            case 9:
                return createSendErrorDialog(getResources().getString(R.string.alert_no_send), id);
            case 10:
                // SAF write failed
                return createErrorDialog(getResources().getString(R.string.alert_backup_cannot_write_saf, "\"" + targetFile + "\""),
                        (dialog, which) -> onSafErrorOk(ImportExport.this, 10, dialog, which));
            case 11:
                return createConfirmDialog(getResources().getString(R.string.alert_txt_hint), id);
            case 12:
                return createConfirmDialog(getResources().getString(R.string.alert_zipfind_hint), id);
        }
        return null;
    }

    /**
     * Builds the dialog asking for the password used to encrypt the export.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Dialog createExportPasswordDialog(String warnText) {
        // The optional warning is put before the standard export text, separated by a blank line.
        if (warnText != null) {
            warnText = warnText + "\n\n" + getResources().getString(R.string.alert_password_export_text);
        } else {
            warnText = getResources().getString(R.string.alert_password_export_text);
        }

        View promptView = LayoutInflater.from(this).inflate(R.layout.password_export_input_dialog, null);
        final EditText passwordInput = promptView.findViewById(R.id.password);
        // Autofill hints exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            passwordInput.setAutofillHints("password");
        }
        // The field starts empty. The button handlers also clear it, because dialogs 0 and 1 are
        // dismissed rather than removed, and the reused field would otherwise keep the text.
        passwordInput.setText("");
        TextView label = promptView.findViewById(R.id.password_label);
        label.setText(warnText);
        final CheckBox showCheckbox = promptView.findViewById(R.id.show_checkbox);
        showCheckbox.setOnClickListener(
                view -> onExportPasswordToggle(showCheckbox, passwordInput, view));

        // OK hands the text to encryptExport with the charset check on; Cancel only clears the
        // field.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_password_title)
                .setView(promptView)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> onExportPasswordConfirmed(this, passwordInput, dialog, which))
                .setNegativeButton(R.string.alert_dialog_cancel, (dialog, which) -> onExportPasswordCancelled(this, passwordInput, dialog, which))
                .create();
    }

    /**
     * Builds the dialog asking for the password of an encrypted backup to import.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Dialog createImportPasswordDialog(String warnText) {
        // Same construction as the export prompt, with the import text and layout.
        if (warnText != null) {
            warnText = warnText + "\n\n" + getResources().getString(R.string.alert_password_import_text);
        } else {
            warnText = getResources().getString(R.string.alert_password_import_text);
        }

        View promptView = LayoutInflater.from(this).inflate(R.layout.password_import_input_dialog, null);
        final EditText passwordInput = promptView.findViewById(R.id.password);
        passwordInput.setText("");
        TextView label = promptView.findViewById(R.id.password_label);
        label.setText(warnText);
        final CheckBox showCheckbox = promptView.findViewById(R.id.show_checkbox);
        // This toggle changes only the input type, while the export toggle also swaps the
        // transformation method.
        showCheckbox.setOnClickListener(
                view -> onImportPasswordToggle(passwordInput, showCheckbox, view));

        // OK runs importWithPassword; Cancel clears the field and starts nothing.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_password_title)
                .setView(promptView)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> onImportPasswordConfirmed(this, passwordInput, dialog, which))
                .setNegativeButton(R.string.alert_dialog_cancel, (dialog, which) -> onImportPasswordCancelled(this, passwordInput, dialog, which))
                .create();
    }

    private Dialog createConfirmDialog(String text, int dialogId) {
        // Ids 5 and 8 keep the info icon and title. Ids 7, 11 and 12 get the warning title. Any
        // other id gets the confirm title. Yes goes to onConfirmClicked, and No removes the
        // dialog.
        int titleId = R.string.alert_information_title;
        int imageId = android.R.drawable.ic_dialog_info;
        if (dialogId == 8 || dialogId == 5) {
            // information dialog: keep the defaults
        } else if (dialogId == 7 || dialogId == 11 || dialogId == 12) {
            imageId = android.R.drawable.ic_dialog_alert;
            titleId = R.string.alert_warning_title;
        } else {
            imageId = android.R.drawable.ic_dialog_alert;
            titleId = R.string.alert_confirm_title;
        }

        return new AlertDialog.Builder(this)
                .setIcon(imageId)
                .setTitle(titleId)
                .setMessage(text)
                .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> onConfirmClicked(this, dialogId, dialog, which))
                .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> onCancelClicked(this, dialogId, dialog, which))
                .create();
    }

    private Dialog createInfoDialog(String text, int dialogId) {
        // A single OK button; onInfoDismissed removes the dialog so a later show rebuilds the
        // message.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_information_title)
                .setMessage(text)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> onInfoDismissed(this, dialogId, dialog, which))
                .create();
    }

    private Dialog createErrorDialog(String text, DialogInterface.OnClickListener onClickListener) {
        // Generic alert with one OK button whose action the caller supplies.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(text)
                .setPositiveButton(R.string.alert_dialog_ok, onClickListener)
                .create();
    }

    private Dialog createSendErrorDialog(String text, int dialogId) {
        return createErrorDialog(text, (dialog, which) -> onRemoveDialogClick(this, dialogId, dialog, which));
    }

    private static void onRemoveDialogClick(Activity activity, int dialogId, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        // Removing, rather than dismissing, drops the cached instance.
        activity.removeDialog(dialogId);
    }

    /**
     * Reached when the picked save path was not writable. After dialog 10 is read, the system
     * create-document screen opens with targetFile's name as the suggested title.
     */
    private void onSafErrorOk(Activity activity, int dialogId, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        activity.removeDialog(10);
        createSafDocument();
    }

    private static void onInfoDismissed(Activity activity, int dialogId, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        activity.removeDialog(dialogId);
    }

    private static void onCancelClicked(Activity activity, int dialogId, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        activity.removeDialog(dialogId);
    }

    private void onConfirmClicked(Activity activity, int dialogId, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        // Removes the dialog first so any later show is rebuilt, then runs its action: 5 applies
        // the parsed backup, 7 wipes the database, 8 shares the export, 11 opens the text save
        // picker, and 12 opens the zip picker.
        switch (dialogId) {
            case 5:
                activity.removeDialog(dialogId);
                // csvText stays null until a backup has been parsed in this instance.
                if (csvText != null) {
                    importSecretsFromCsv(csvText);
                }
                break;
            case 7:
                activity.removeDialog(dialogId);
                resetDatabase();
                break;
            case 8:
                activity.removeDialog(dialogId);
                shareBackupFile();
                break;
            case 11:
                activity.removeDialog(dialogId);
                chooseTxtSaveTarget();
                break;
            case 12:
                activity.removeDialog(dialogId);
                openZipPicker();
                break;
        }
    }

    private static void onExportPasswordToggle(CheckBox checkbox, EditText editText, View v) {
        // Checked pairs the visible password type with the single-line transformation so the
        // characters show; unchecked restores the masked type and transformation.
        if (checkbox.isChecked()) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        } else {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void onExportPasswordConfirmed(Activity activity, EditText editText, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        UiUtils.hideKeyboard(activity, editText);
        // true makes encryptExport run the non-ASCII check. The field is cleared right after the
        // call so the password does not stay in the view.
        encryptExport(editText.getText(), true);
        editText.setText("");
        dialog.dismiss();
    }

    private static void onExportPasswordCancelled(Activity activity, EditText editText, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        editText.setText("");
        dialog.dismiss();
    }

    private static void onImportPasswordToggle(EditText editText, CheckBox checkBox, View v) {
        int inputType = checkBox.isChecked() ?
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                InputType.TYPE_TEXT_VARIATION_PASSWORD;
        editText.setInputType(inputType);
    }

    private void onImportPasswordConfirmed(Activity activity, EditText editText, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        UiUtils.hideKeyboard(activity, editText);
        // importWithPassword converts the text to bytes before it returns, so the worker it starts
        // is not affected when the field is cleared next.
        importWithPassword(editText.getText());
        editText.setText("");
        dialog.dismiss();
    }

    private static void onImportPasswordCancelled(Activity activity, EditText editText, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);

        editText.setText("");
        dialog.dismiss();
    }

    @SuppressWarnings("deprecation")
    private void onCharsetWarningYes(ImportExport activity, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        // The held password is taken and cleared before the export. Passing false stops the same
        // warning from appearing again.
        CharSequence password = pendingPassword;
        pendingPassword = null;
        activity.encryptExport(password, false);
    }

    @SuppressWarnings("deprecation")
    private static void onCharsetWarningNo(ImportExport activity, DialogInterface dialog, int btnId) {
        SessionTimeout.recordAction(activity);
        // No discards the held password and reopens the plain export prompt.
        activity.pendingPassword = null;
        activity.showDialog(0);
    }

    /*
     * Handles the results of the file pickers and of the SAF document creation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity was canceled?
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SYNC:
                // Text import: the picked path becomes sourceFile and its folder the saved backup
                // path. The file is then read and previewed at once.
                selectSourceFile(data.getStringExtra("result"));
                readTxtBackupFile();
                break;
            case REQUEST_CODE_IMPORT:
                // Encrypted import: the file is only remembered here; reading waits for the
                // password.
                selectSourceFile(data.getStringExtra("result"));
                showPasswordImportDialog();
                break;
            case REQUEST_CODE_EXPORT:
                // Text export target: written at once if writable, otherwise dialog 10 offers the
                // create-document route.
                if (selectSdcardFile(data.getStringExtra("result"))) {
                    writeTxtBackup();
                } else {
                    showDialog(10); // error
                }
                break;
            case REQUEST_CODE_INPUT_FILE:
                // Zip export target: the password prompt follows, and writing starts from
                // encryptExport.
                if (selectSdcardFile(data.getStringExtra("result"))) {
                    showExportPasswordDialog();
                } else {
                    showDialog(10); // error
                }
                break;
            case REQUEST_CODE_SAF_CREATE_FILE:
                // Result of the create-document screen. A null URI is only logged. Otherwise
                // targetFile's folder is saved as the backup path, and its extension decides
                // between writing text now and asking for the export password.
                targetUri = data.getData();
                if (targetUri == null) {
                    Log.w(TAG, "ImportExport.onActivityResult REQUEST_CODE_SAF_CREATE_FILE data.getData() was null!");
                } else {
                    app.saveBackupPath(targetFile.getParentFile());
                    if (targetFile.getName().endsWith(".txt")) {
                        writeTxtBackup();
                    } else {
                        showExportPasswordDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void createSafDocument() {
        // The user places the new document. The result arrives under REQUEST_CODE_SAF_CREATE_FILE.
        // If it cannot be started, the failure is only logged and nothing appears on screen.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, targetFile.getName());
        try {
            startActivityForResult(intent, REQUEST_CODE_SAF_CREATE_FILE);
        } catch (Exception e) {
            Log.w(TAG, "ImportExport.storeUsingSaf: startActivityForResult failed!", e);
        }
    }

    private boolean selectSdcardFile(String name) {
        // targetFile is set even when the check fails, so the SAF route can still use its name.
        // The backup path is saved only for a writable target, and the return value tells the
        // caller which route to take.
        targetFile = new File(name);
        if (!BackupStorage.isWritable(targetFile, true)) {
            return false;
        }
        app.saveBackupPath(targetFile.getParentFile());
        return true;
    }

    private void selectSourceFile(String name) {
        // No existence check here; the readers report a missing or unreadable file through their
        // status codes.
        sourceFile = new File(name);
        app.saveBackupPath(sourceFile.getParentFile());
    }

    @SuppressWarnings("deprecation")
    private void writeTxtBackup() {
        statusText.setText("");
        StringBuilder export = new StringBuilder();
        // exportAllItems fills the builder and returns the item count shown in the success
        // message.
        int count = app.exportAllItems(export);
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] bytes = export.toString().getBytes();
        int writeStatus;
        // A SAF URI takes precedence over the picked file.
        if (targetUri != null) {
            writeStatus = BackupStorage.writeUriText(targetUri, getContentResolver(), bytes);
        } else {
            writeStatus = BackupStorage.writeFileText(targetFile, bytes);
        }
        // Status 0 is success, and dialog 8 then offers to send the file. Any other status is
        // printed in the error message.
        if (writeStatus == 0) {
            String msg = getResources().getString(R.string.alert_backup_to_sdcard);
            statusText.setText(String.format(msg, count, targetFile));
            showDialog(8);
        } else {
            String msg = getResources().getString(R.string.alert_backup_to_sdcard_err);
            statusText.setText(String.format(msg, targetFile, writeStatus));
        }
    }

    @SuppressWarnings("deprecation")
    private void readTxtBackupFile() {
        if (sourceFile == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Status 0 means sb holds the file text. Otherwise describeError turns the status into
        // text for the message.
        int readStatus = BackupStorage.readTxtFile(sourceFile, sb);
        if (readStatus == 0) {
            result = parseBackupCsv(sb.toString());
            statusText.setText(result.getMessage());
            if (result.getInfo() != null) {
                infoText.setText(result.getInfo());
            }
            // Code 1, nothing would change, shows info dialog 6. Code 0 asks to apply through
            // dialog 5. A parse error, code 3, only sets the status line.
            if (result.getCode() == 1) {
                showDialog(6);
            } else if (result.getCode() == 0) {
                showDialog(5);
            }
        } else {
            String msg = getResources().getString(R.string.alert_backup_from_sdcard_err);
            statusText.setText(String.format(msg, sourceFile, BackupStorage.describeError(readStatus)));
        }
    }

    @SuppressWarnings("deprecation")
    private void chooseZipSaveTarget() {
        statusText.setText("");
        // The default name embeds a timestamp, as backup-<timestamp>.zip, so successive exports
        // get distinct names. The pattern here is anchored with ^ and $, unlike the picker
        // patterns.
        String ts = TextUtil.formatTimestamp(System.currentTimeMillis());
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(this, FileSelectDialog.class);
        intent.putExtra("EXTRA_INITIAL_DIR", app.getBackupDirectory());
        intent.putExtra("EXTRA_FILE_NAME_PATTERN", "^backup[0-9a-zA-Z\\-_]*.zip$");
        intent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup-" + ts + ".zip");
        startActivityForResult(intent, REQUEST_CODE_INPUT_FILE);
    }

    @SuppressWarnings("deprecation")
    private void chooseTxtSaveTarget() {
        // Text counterpart of chooseZipSaveTarget; its result arrives under REQUEST_CODE_EXPORT.
        String ts = TextUtil.formatTimestamp(System.currentTimeMillis());
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(this, FileSelectDialog.class);
        intent.putExtra("EXTRA_INITIAL_DIR", app.getBackupDirectory());
        intent.putExtra("EXTRA_FILE_NAME_PATTERN", "^backup[0-9a-zA-Z\\-_]*.txt$");
        intent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup-" + ts + ".txt");
        startActivityForResult(intent, REQUEST_CODE_EXPORT);
    }

    private void resetDatabase() {
        statusText.setText("");
        // Deletes every item. The intro is rebuilt afterwards so the shown count matches the
        // emptied store.
        app.deleteAllItems();
        statusText.setText(R.string.alert_reset_success);
        infoText.setText(buildIntroText());
    }

    @SuppressWarnings("deprecation")
    private void showTxtHintDialog() {
        showDialog(11);
    }

    @SuppressWarnings("deprecation")
    private void showPasswordImportDialog() {
        showDialog(1);
    }

    private void importWithPassword(CharSequence password) {
        // Without a source file, as after a failed URI copy, the call does nothing.
        if (sourceFile == null) {
            return;
        }
        statusText.setText("");
        // An empty password simply reopens the import prompt. It is posted, so it runs after the
        // prompt's own button has dismissed it.
        if (password == null || password.length() < 1) {
            new Handler(Looper.getMainLooper()).post(() -> showDialog(1));
            return;
        }
        // The password becomes bytes on the main thread. A null result means it cannot be
        // converted, and no import starts.
        final byte[] bytes = TextUtil.toIso8859Bytes(password);
        if (bytes == null) {
            statusText.setText(R.string.alert_password_characters);
            return;
        }

        statusText.setText(R.string.alert_sync_from_sdcard_aes_started);
        // Indeterminate progress; onImportFinished cancels it.
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.alert_sync_from_sdcard_aes_started), true);

        // The Handler is created on the main thread, so the posted callback runs there. The worker
        // assigns result before posting, so the callback sees the new value.
        final Handler handler = new Handler();
        final Runnable onImportFinished = this::onImportFinished;
        new Thread() {
            @Override
            public void run() {
                result = decryptFromSdcardAsync(ImportExport.this, bytes);
                handler.post(onImportFinished);
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    private void onExportFinished() {
        // Main-thread end of an encrypted export; it shows the message and any info text from
        // result.
        statusText.setText(result.getMessage());
        if (result.getInfo() != null) {
            infoText.setText(result.getInfo());
        }
        // Sharing is offered only when the backup was written.
        if (result.getCode() == 0) {
            showDialog(8);
        }
    }

    private void onImportFinished() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // Code 2 means a wrong password: the status is cleared and prompt 4 asks again, keeping
        // sourceFile. Otherwise the message is shown, codes 1 and 0 open dialogs 6 and 5 as a text
        // import would, and code 3 only leaves the message.
        if (result.getCode() == 2) {
            statusText.setText("");
            showDialog(4);
        } else {
            statusText.setText(result.getMessage());
            if (result.getInfo() != null) {
                infoText.setText(result.getInfo());
            }
            if (result.getCode() == 1) {
                statusText.setText(result.getMessage());
                showDialog(6);
            } else if (result.getCode() == 0) {
                statusText.setText(result.getMessage());
                showDialog(5);
            }
        }
    }

    private void onSyncFinished() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // A null tally means the import threw, and result already holds the error.
        if (importTally == null) {
            statusText.setText(result.getMessage());
            return;
        }
        String msg;
        // With locked set and nothing added, only the limit message is shown. With some items
        // added, the counts are followed by a blank line and the limit message. 100000 is the
        // value formatted into that message.
        if (importTally.locked) {
            if (importTally.added == 0) {
                String formatStr = getResources().getString(R.string.alert_max_items_reached);
                msg = String.format(formatStr, 100000);
            } else {
                String formatStr = getResources().getString(R.string.alert_sync_import);
                String limitFormat = getResources().getString(R.string.alert_max_items_reached);
                msg = String.format(formatStr,
                        importTally.added,
                        importTally.removed,
                        importTally.skipped) + "\n\n" + String.format(limitFormat, 100000);
            }
        } else {
            String formatStr = getResources().getString(R.string.alert_sync_import);
            msg = String.format(formatStr,
                    importTally.added,
                    importTally.removed,
                    importTally.skipped);
        }
        // result becomes a code 0 result whose info is the rebuilt intro, so the on-screen item
        // count reflects the import.
        result = new OperationResult(0, msg, buildIntroText());
        statusText.setText(result.getMessage());
        if (result.getInfo() != null) {
            infoText.setText(result.getInfo());
        }
        // In sync mode the source is forgotten once the import ends.
        if (finishOnDone) {
            sourceUri = null;
            sourceFile = null;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @SuppressWarnings("deprecation")
    private OperationResult writeEncryptedBackup(byte[] pwd) {
        // Runs on the worker thread from encryptExport. Both writers store the export under the
        // entry name backup.txt, which readEncryptedBackup reads back, so the names must stay
        // equal.
        StringBuilder export = new StringBuilder();
        int count = app.exportAllItems(export);
        int writeStatus;
        // SAF URI first, then the picked file. With neither, code 3 is returned with placeholder
        // text.
        if (targetUri != null) {
            writeStatus = BackupStorage.writeEncryptedSdcard(export.toString(), getContentResolver(), targetUri, "backup.txt", pwd);
        } else if (targetFile != null) {
            writeStatus = BackupStorage.writeEncryptedFile(export.toString(), targetFile, "backup.txt", pwd);
        } else {
            String msg = getResources().getString(R.string.alert_backup_to_sdcard_err);
            return new OperationResult(3, String.format(msg, "null file", "-1"), null);
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // Writer status 0 gives code 0 with the item count; any other status becomes code 3 naming
        // it.
        if (writeStatus == 0) {
            String msg = getResources().getString(R.string.alert_backup_to_sdcard_aes);
            return new OperationResult(0, String.format(msg, count, targetFile), null);
        } else {
            String msg = getResources().getString(R.string.alert_backup_to_sdcard_err);
            return new OperationResult(3, String.format(msg, targetFile, writeStatus), null);
        }
    }

    private OperationResult readEncryptedBackup(byte[] pwd) {
        // Runs on the worker thread from importWithPassword.
        if (sourceFile == null) {
            String msg = getResources().getString(R.string.alert_backup_from_sdcard_err);
            return new OperationResult(3, String.format(msg, describeTarget(), "ARGUMENT NULL"), null);
        }
        StringBuilder sb = new StringBuilder();
        // Success goes through parseBackupCsv and so yields code 0, 1 or 3. WRONG_PASSWORD yields
        // code 2 with no message. Any other status yields code 3.
        int readStatus = BackupStorage.readEncryptedFile(sb, sourceFile, "backup.txt", pwd);
        if (readStatus == 0) {
            return parseBackupCsv(sb.toString());
        } else if (readStatus == BackupStorage.WRONG_PASSWORD) {
            // wrong password
            return new OperationResult(2, null, null);
        } else {
            String msg = getResources().getString(R.string.alert_backup_from_sdcard_err);
            return new OperationResult(3, String.format(msg, describeTarget(), BackupStorage.describeError(readStatus)), null);
        }
    }

    @SuppressWarnings("deprecation")
    private OperationResult parseBackupCsv(CharSequence data) {
        // First import step: the text is saved in csvText and only previewed. importSecretsFromCsv
        // applies it after dialog 5 confirms. An exception from previewImport yields code 3 with
        // its message. No changes gives code 1, and otherwise code 0 carries the limit and the
        // added, removed and skipped counts.
        csvText = data.toString();
        ChangeTally preview;
        try {
            preview = app.previewImport(csvText);
        } catch (Exception e) {
            Log.e(TAG, "importSecretsFromCsvStep1 failed", e);
            String msg = getResources().getString(R.string.alert_backup_import_err);
            return new OperationResult(3, String.format(msg, e.getMessage()), null);
        }

        if (preview.changeCount() == 0) {
            String formatStatus = getResources().getString(R.string.alert_sync_status0);
            return new OperationResult(1, String.format(formatStatus, describeTarget(), preview.limit), null);
        }
        String formatStatus = getResources().getString(R.string.alert_sync_status);
        return new OperationResult(0,
                String.format(formatStatus, describeTarget(), preview.limit, preview.added, preview.removed, preview.skipped), null);
    }

    private void importSecretsFromCsv(final CharSequence text) {
        // Second import step: applies the saved text on a worker thread. It stores the tally, or
        // on failure an error result and a null tally, then posts onSyncFinished to the main
        // thread.
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.alert_sync_from_sdcard_database_add), true);

        final Handler handler = new Handler();
        final Runnable onSyncFinished = this::onSyncFinished;
        new Thread() {
            @Override
            public void run() {

                try {
                    importTally = getSecretSafe(ImportExport.this).importItems(text.toString());
                } catch (Exception e) {
                    Log.e(TAG, "importSecretsFromCsvStep2 failed", e);
                    String msg = getResources().getString(R.string.alert_backup_import_err);
                    result = new OperationResult(3, String.format(msg, e.getMessage()), null);
                    importTally = null;
                }
                handler.post(onSyncFinished);
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    private void encryptExport(CharSequence password, boolean checkCharset) {
        // A non-null progressDialog means a job is showing progress, and the call is ignored.
        if (progressDialog != null) {
            return;
        }
        statusText.setText("");
        // Fewer than 8 characters shows dialog 2, which repeats the export prompt with the
        // too-short warning. checkCharset is false only when the user already accepted the charset
        // warning, so that warning is not shown twice. It is posted, so it runs after the calling
        // prompt's button has dismissed that prompt (dialog 2 itself included).
        if (password.length() < 8) {
            new Handler(Looper.getMainLooper()).post(() -> showDialog(2));
            return;
        } else if (checkCharset && TextUtil.hasNonAscii(password)) {
            pendingPassword = password;
            showDialog(3);
            return;
        }
        // A null conversion result stops the export with a message, before any thread starts.
        final byte[] bytes = TextUtil.toIso8859Bytes(password);
        if (bytes == null) {
            statusText.setText(R.string.alert_password_characters);
            return;
        }

        statusText.setText(R.string.alert_backup_to_sdcard_aes_started);
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.alert_backup_progress_export_aes), true);

        // Same hand-off as the import: the worker writes result, then posts onExportFinished to
        // the main thread.
        final Handler handler = new Handler();
        final Runnable onExportFinished = this::onExportFinished;
        new Thread() {
            @Override
            public void run() {
                result = encryptToSdcardAsync(ImportExport.this, bytes);
                handler.post(onExportFinished);
            }
        }.start();
    }

    private String describeTarget() {
        // Prefers sourceUri, set for a copied content URI, over the file path. Longer than 80
        // characters keeps the first 70 and last 10 around an ellipsis: a 120-character path
        // becomes 70 + 3 + 10 = 83 characters.
        String extra = sourceUri != null
                ? sourceUri.toString()
                : sourceFile.getAbsolutePath();
        return extra.length() > 80
                ? extra.substring(0, 70) + "..." + extra.substring(extra.length() - 10, extra.length())
                : extra;
    }

    /**
     * Static entry points for the worker threads; each only forwards to the instance method.
     */
    private static OperationResult encryptToSdcardAsync(ImportExport activity, byte[] password) {
        return activity.writeEncryptedBackup(password);
    }

    private static OperationResult decryptFromSdcardAsync(ImportExport activity, byte[] password) {
        return activity.readEncryptedBackup(password);
    }

    private void finishWithResult() {
        // Outside sync mode no result is set, so the caller gets the default RESULT_CANCELED.
        if (finishOnDone) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change acts. While a progress dialog is up, the restart is
        // skipped so the job's posted callback still reaches this instance. Otherwise a new
        // instance starts from a bare intent, without any sync URI extra.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            if (progressDialog != null) {
                // Do nothing
            } else {
                // Re-create activity to adapt to new screen format
                finish();
                Intent i = new Intent("android.intent.action.VIEW");
                i.setClass(this, ImportExport.class);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Session timeout state travels with the saved instance state.
        SessionTimeout.restoreState(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground checks the session timeout.
        SessionTimeout.checkTimeout(this, app);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SessionTimeout.saveState(this, outState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // On timeout nothing below runs, the permission request included.
        if (SessionTimeout.finishIfTimedOut(this)) {
            return;
        }
        // Baseline for onConfigurationChanged.
        orientation = getResources().getConfiguration().orientation;

        Uri syncUri = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            syncUri = (Uri) extras.get("EXTRA_URI_TO_SYNC_FROM");
        }
        // A sync URI switches to a direct encrypted import: finishOnDone is set, the source is
        // resolved, and the import password prompt opens.
        if (syncUri != null) {
            finishOnDone = true;
            handleSyncUri(syncUri);
            showPasswordImportDialog();
        }
        requestStoragePermission();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void handleSyncUri(Uri uri) {
        // file: URIs are read in place; any other scheme is copied to a temp file first.
        if (uri.toString().startsWith("file:")) {
            useFileUri(uri);
        } else {
            copyUriToTempFile(uri);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void copyUriToTempFile(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (null == contentResolver) return;
        File tempFile = null;
        try {
            // The copy goes to a new temp file named import…zip in the default temp directory. If
            // the file cannot be created, the error is logged and nothing changes.
            tempFile = File.createTempFile("import", ".zip");
        } catch (IOException e) {
            Log.e(TAG, "Cannot open uri " + uri, e);
        }
        if (tempFile == null) {
            return;
        }
        int copyStatus = BackupStorage.copyUri(uri, contentResolver, tempFile);
        // Status 0 sets both sourceFile and sourceUri. On failure the temp file is deleted, and
        // the source fields keep their previous values.
        if (copyStatus == 0) {
            sourceFile = tempFile;
            sourceUri = uri;
        } else {
            try {
                tempFile.delete();
            } catch (Exception ex) {
                Log.w(TAG, "Cannot delete temp file " + tempFile, ex);
            }
        }
    }

    private void useFileUri(Uri uri) {
        // The URI's path is taken as it is.
        sourceFile = new File(uri.getPath());
    }

    /**
     * Lets the worker thread in importSecretsFromCsv reach the application object.
     */
    static SecretSafe getSecretSafe(ImportExport activity) {
        return activity.app;
    }
}
