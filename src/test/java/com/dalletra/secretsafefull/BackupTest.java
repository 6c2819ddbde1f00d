/*
 * Each test starts the app fresh through TestApp.firstStart, opens ImportExport from the list's
 * menu and drives its buttons, the FileBrowseActivity file dialogs and the password dialogs as a
 * user would. It checks files in the app's backup folder, the status text, dialog messages and the
 * item count. Folder loaders and backup workers run off the main thread, so helpers such as
 * awaitLoaded, awaitDialog and awaitProgress idle the main looper until the expected view state
 * appears before the next click. Several counts assume that the first start leaves three items.
 */
package com.dalletra.secretsafefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalletra.secretsafefull.filedialog.FileBrowseActivity;
import com.dalletra.secretsafefull.persistence.CustomFileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.secrets.SecretDatabase;
import app.secrets.SecretItem;
import app.support.ContactData;
import app.support.DiaryData;
import app.support.NoteData;
import app.support.TextUtil;
import secrets.BackupStorage;
import support.CsvFormat;

/** The backup jobs, driven from the app's start through SecretList's "tools" menu. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Password of the zips that writeZip builds; it is ASCII, so its getBytes bytes equal its ISO
     * 8859-1 bytes.
     */
    private static final String ZIP_PASSWORD = "backup-pass-1";

    private SecretList list;
    private SecretSafe app;
    private File dir;

    @Before
    public void startApp() {
        list = TestApp.firstStart();
        app = (SecretSafe) list.getApplication();
        dir = new File(app.getBackupDirectory());
    }

    @Test
    public void exportCsv() throws Exception {
        ImportExport tools = tools();
        File file = exportTxt(tools);
        // The three items of the first start come back from the written file.
        assertEquals(3, CsvFormat.parse(read(file)).size());
        // The status names the count and the full path, and the dialog on top asks whether to send
        // the file now.
        assertEquals(app.getString(R.string.alert_backup_to_sdcard, 3, file.getAbsolutePath()), status(tools));
        assertEquals(app.getString(R.string.alert_send_now, file.getAbsolutePath()), message());
    }

    @Test
    public void shareBackupThroughProvider() throws Exception {
        ImportExport tools = tools();
        File file = exportTxt(tools);
        // The positive answer on the send-now prompt starts an ACTION_SEND intent.
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI of CustomFileProvider with read permission granted; reading
        // it through the content resolver must give the file's exact text.
        assertEquals(CustomFileProvider.AUTHORITY, uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(read(file), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void encryptedBackup() throws Exception {
        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_export_sdcard_aes).performClick();
        // Keeps the file dialog's default name, which must look like backup-, digits and dashes,
        // then .zip.
        File zip = chooseFile(tools, null);
        assertTrue(zip.getName().matches("backup-[0-9-]+\\.zip"));
        // Two short entries leave the password dialog open, its label starting with the too-short
        // warning.
        typePassword("short");
        typePassword("short2");
        assertTrue(TestApp.latestDialog().isShowing());
        assertTrue(((TextView) TestApp.latestDialog().findViewById(R.id.password_label)).getText().toString()
                .startsWith(app.getString(R.string.alert_password_to_short)));
        // A password with non-ASCII letters brings up the charset notice, which must be confirmed
        // before the export runs.
        String password = "p\u00e4ssw\u00f6rt-123";
        typePassword(password);
        assertEquals(app.getString(R.string.alert_password_charset), message());
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitDialog();
        StringBuilder csv = new StringBuilder();
        // Reads backup.txt from the zip with the password's ISO 8859-1 bytes; code 0 is expected
        // and the three items come out.
        assertEquals(0, BackupStorage.readEncryptedFile(csv, zip, "backup.txt", TextUtil.toIso8859Bytes(password)));
        assertEquals(3, CsvFormat.parse(csv.toString()).size());
    }

    @Test
    public void importCsvCountsNewUpdatedSkipped() throws Exception {
        StringBuilder export = new StringBuilder();
        app.exportAllItems(export);
        String[] lines = export.toString().split("\n");
        long day = 86400000L;
        // Five lines: the first moved a day later, the second a day earlier, the third unchanged,
        // plus a new diary and a new contact; the status then reports 5 lines with 2 new, 1
        // updated and 2 skipped.
        String csv = shift(lines[0], day) + "\n" + shift(lines[1], -day) + "\n" + lines[2] + "\n"
                + CsvFormat.format("diary", "Dear diary", null, 1000000L, new DiaryData("1700000000000", "text"))
                + "\n" + CsvFormat.format("contact", "Bob", "friends", 1000000L,
                new ContactData(new String[]{ContactData.contactColumns.get(0), "bob@x.org", ContactData.contactColumns.get(2), "0123"})) + "\n";
        File file = new File(dir, "backup-in.txt");
        BackupStorage.writeFileText(file, csv.getBytes(StandardCharsets.UTF_8));
        // The time the updated item must carry afterwards: its exported time plus one day.
        long updatedTime = CsvFormat.parse(lines[0]).get(0).modified + day;

        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_import_sdcard).performClick();
        chooseFile(tools, "backup-in.txt");
        // Choosing the file only shows counts; nothing is imported before the positive button.
        assertEquals(app.getString(R.string.alert_sync_status, shortPath(file), 5, 2, 1, 2), status(tools));
        SecretDatabase database = app.database;
        app.database = null; // importItems throws: its error reaches the status, nothing is written
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitProgress();
        // The failure puts the import error text at the start of the status.
        assertTrue(status(tools).startsWith(app.getString(R.string.alert_backup_import_err, "")));
        // With the database back, the same file is chosen and confirmed again.
        app.database = database;
        tools.findViewById(R.id.control_backup_import_sdcard).performClick();
        chooseFile(tools, "backup-in.txt");
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitProgress();
        // Same counts as announced: 2 new, 1 updated, 2 skipped, so the three items become five.
        assertEquals(app.getString(R.string.alert_sync_import, 2, 1, 2), status(tools));
        assertEquals(5, app.getItemCount());
        export.setLength(0);
        app.exportAllItems(export);
        List<String> titles = new ArrayList<>();
        for (SecretItem item : CsvFormat.parse(export.toString())) {
            titles.add(item.type + ":" + item.title);
            // The row with the first line's title must now hold the shifted time.
            if (item.title.equals(CsvFormat.parse(lines[0]).get(0).title)) {
                assertEquals(updatedTime, item.modified);
            }
        }
        assertTrue(titles.contains("diary:Dear diary"));
        assertTrue(titles.contains("contact:Bob"));
    }

    @Test
    public void importUpdatesOnlyOneRowOfASharedTitle() {
        // Adds a second note with the sample note's title, category work and time 1000, then
        // imports a later line with that title and no categories. The export must hold the
        // imported line and the work note unchanged, so only one of the two rows took the new
        // values.
        String title = app.getString(R.string.sample_note_title);
        app.database.saveSecretItem(new SecretItem(0L, title, "note", 1000L, "work", new NoteData("work note")));
        // One day past the current time, far later than the work note's time of 1000.
        long newer = System.currentTimeMillis() + 86400000L;
        app.importItems(CsvFormat.format("note", title, null, newer, new NoteData("new")));
        StringBuilder export = new StringBuilder();
        app.exportAllItems(export);
        assertTrue(export.toString().contains(CsvFormat.format("note", title, null, newer, new NoteData("new"))));
        assertTrue(export.toString().contains(CsvFormat.format("note", title, "work", 1000L, new NoteData("work note"))));
    }

    @Test
    public void restoreEncryptedBackupAsksAgainOnWrongPassword() throws Exception {
        File zip = writeZip("backup-1.zip");
        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_import_sdcard_aes).performClick();
        // The positive answer on the first prompt opens the file dialog.
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(zip.getAbsolutePath(), chooseFile(tools, zip.getName()).getAbsolutePath());
        // An empty entry, then a wrong one; once the worker has tried it, the dialog asks again
        // with the wrong-password label.
        typePassword("");
        typePassword("wrong-password");
        awaitDialog();
        assertTrue(((TextView) TestApp.latestDialog().findViewById(R.id.password_label)).getText().toString()
                .startsWith(app.getString(R.string.alert_backup_from_sdcard_aes_pwd)));
        // The right password; the worker then shows a confirm dialog whose positive button starts
        // the import.
        typePassword(ZIP_PASSWORD);
        awaitDialog();
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitProgress();
        assertEquals(app.getString(R.string.alert_sync_import, 1, 0, 3), status(tools));
        // The zip's one note adds a fourth item to the three.
        assertEquals(4, app.getItemCount());
    }

    @Test
    public void openZipFromAnotherApp() throws Exception {
        File zip = writeZip("backup-shared.zip");
        // A content URI of the zip, as another app would hand it to MasterKeyInput in an
        // ACTION_VIEW intent.
        Uri uri = CustomFileProvider.getContentUri(app, zip);
        MasterKeyInput input = Robolectric.buildActivity(MasterKeyInput.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
        // After the master key, ImportExport starts with the zip and goes straight to its password
        // dialog.
        TestApp.enterKey(input, TestApp.KEY);
        ImportExport tools = TestApp.next(input, ImportExport.class);
        typePassword(ZIP_PASSWORD);
        awaitDialog();
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitProgress();
        assertEquals(4, app.getItemCount());
        // Back closes ImportExport; its result is handed to MasterKeyInput by hand, which must
        // then go on to SecretList.
        tools.onBackPressed();
        shadowOf(input).receiveResult(tools.getIntent(), shadowOf(tools).getResultCode(), null);
        TestApp.idle();
        assertNotNull(TestApp.next(input, SecretList.class));
    }

    @Test
    public void resetDatabaseAndDeleteBackupFile() throws Exception {
        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_clear_db).performClick();
        // Confirms the reset; afterwards an export finds no items.
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.alert_reset_success), status(tools));
        assertEquals(0, app.exportAllItems(new StringBuilder()));

        File old = new File(dir, "backup-old.txt");
        BackupStorage.writeFileText(old, "x".getBytes());
        File older = new File(dir, "backup-older.txt");
        BackupStorage.writeFileText(older, "x".getBytes());
        // Picking a file and pressing OK only opens a confirm dialog; the file stays until its
        // positive button.
        tools.findViewById(R.id.control_backup_clear_backup_txt).performClick();
        FileBrowseActivity deleter = browse(tools);
        pick(deleter, old.getName());
        deleter.findViewById(R.id.control_browse_okButton).performClick();
        TestApp.idle();
        assertTrue(old.exists());
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(old.exists());
        assertEquals(app.getString(R.string.alert_backup_delete_sd, old.getAbsolutePath()), message());
        // The neutral button on the result goes back to the file dialog, which reloads its folder
        // so older can be picked next.
        TestApp.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        awaitLoaded(deleter);
        pick(deleter, older.getName());
        deleter.findViewById(R.id.control_browse_okButton).performClick();
        TestApp.idle();
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.alert_backup_delete_sd, older.getAbsolutePath()), message());
    }

    @Test
    public void fileDialogBrowsesFolders() throws Exception {
        File sub = new File(dir, "old");
        assertTrue(sub.mkdirs());
        File inSub = new File(sub, "backup-old.txt");
        BackupStorage.writeFileText(inSub, "x".getBytes());
        // A file whose name does not look like a backup; picking it leaves OK disabled below.
        BackupStorage.writeFileText(new File(dir, "notes"), "x".getBytes());
        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_import_sdcard).performClick();
        FileBrowseActivity dialog = browse(tools);
        View ok = dialog.findViewById(R.id.control_browse_okButton);

        pick(dialog, "notes");
        assertFalse(ok.isEnabled());
        // Picking a folder opens it and lists its content.
        pick(dialog, "old");
        assertEquals(List.of("backup-old.txt"), names(dialog));
        // The up icon returns to dir.
        dialog.findViewById(R.id.browse_up_leftIcon).performClick();
        awaitLoaded(dialog);
        assertEquals(List.of("old", "notes"), names(dialog));
        pick(dialog, "old");
        ViewGroup pathBar = dialog.findViewById(R.id.control_browse_splitted_path);
        // The path bar holds one view per path part; the one picked here must lead back to dir, as
        // the listing check below shows.
        pathBar.getChildAt(sub.getAbsolutePath().split("/").length - 3).performClick();
        awaitLoaded(dialog);
        assertEquals(List.of("old", "notes"), names(dialog));

        pick(dialog, "old");
        pick(dialog, "backup-old.txt");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // OK hands back the full path of the picked file in the result extra.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(inSub.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void deleteDialogShowsEachResult() throws Exception {
        File old = new File(dir, "backup-old.txt");
        BackupStorage.writeFileText(old, "x".getBytes());
        File older = new File(dir, "backup-older.txt");
        BackupStorage.writeFileText(older, "x".getBytes());
        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_clear_backup_txt).performClick();
        FileBrowseActivity deleter = browse(tools);
        pick(deleter, old.getName());
        deleter.findViewById(R.id.control_browse_okButton).performClick();
        TestApp.idle();
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.latestDialog().onBackPressed(); // closes "deleted" without its OK
        TestApp.idle();
        pick(deleter, older.getName());
        assertTrue(older.delete()); // gone before its delete is confirmed
        deleter.findViewById(R.id.control_browse_okButton).performClick();
        TestApp.idle();
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The message names the path and the reason text file not found.
        assertEquals(app.getString(R.string.alert_backup_delete_sd_err, older.getAbsolutePath(), "file not found"), message());
    }

    @Test
    public void fileDialogMarksFoldersLikeFiles() throws Exception {
        // A folder named like a backup file must get the same marker as a file.
        assertTrue(new File(dir, "backup-dir.txt").mkdirs());
        BackupStorage.writeFileText(new File(dir, "backup-a.txt"), "x".getBytes());
        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_import_sdcard).performClick();
        FileBrowseActivity dialog = browse(tools);
        assertEquals(marker(dialog, "backup-a.txt"), marker(dialog, "backup-dir.txt"));
    }

    @Test
    public void fileDialogShowsNoListingOfAFolderLeft() throws Exception {
        File sub = new File(dir, "old");
        assertTrue(sub.mkdirs());
        BackupStorage.writeFileText(new File(sub, "backup-old.txt"), "x".getBytes());
        ImportExport tools = tools();
        tools.findViewById(R.id.control_backup_import_sdcard).performClick();
        FileBrowseActivity dialog = browse(tools);
        List<String> top = names(dialog);
        // Opening old starts its listing on a loader thread.
        dialog.getListView().performItemClick(null, top.indexOf("old"), top.indexOf("old"));
        // After the join the listing result waits on the main looper.
        joinLoaders();
        List<String> shown = new ArrayList<>(); // the list right after the listing of "old" arrives
        // Posted after that result, so it records the list right after the late listing is
        // handled.
        new Handler(Looper.getMainLooper()).post(() -> shown.addAll(names(dialog)));
        dialog.onBackPressed(); // before the listing of "old" is shown
        awaitLoaded(dialog);
        // Neither right after the late listing nor at the end may the list show old's content:
        // back has already left that folder.
        assertEquals(top, shown);
        assertEquals(top, names(dialog));
    }

    // ---- helpers

    private ImportExport tools() {
        // Menu item 7 of SecretList must start ImportExport, which next then expects.
        shadowOf(list).clickMenuItem(7);
        return TestApp.next(list, ImportExport.class);
    }

    /** Export button, hint, file dialog with its default name; returns the file written. */
    private File exportTxt(ImportExport tools) {
        tools.findViewById(R.id.control_backup_export_sdcard).performClick();
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        return chooseFile(tools, null);
    }

    /**
     * One note line encrypted under ZIP_PASSWORD as backup.txt inside the zip; code 0 is expected.
     */
    private File writeZip(String name) {
        File zip = new File(dir, name);
        String csv = CsvFormat.format("note", "From zip", null, 1000000L, new NoteData("zipped")) + "\n";
        assertEquals(0, BackupStorage.writeEncryptedFile(csv, zip, "backup.txt", ZIP_PASSWORD.getBytes()));
        return zip;
    }

    /** Picks the named file (or keeps the default name) in the file dialog, presses OK and hands the result back. */
    private static File chooseFile(ImportExport tools, String name) {
        FileBrowseActivity dialog = browse(tools);
        if (name != null) {
            pick(dialog, name);
        }
        dialog.findViewById(R.id.control_browse_okButton).performClick();
        // The dialog was built apart from tools, so its result is fed to tools by receiveResult
        // and the looper idled before the path is read.
        Intent result = shadowOf(dialog).getResultIntent();
        shadowOf(tools).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), result);
        TestApp.idle();
        return new File(result.getStringExtra("result"));
    }

    /**
     * Builds the activity that from last started, using the class named in its intent so a
     * subclass of FileBrowseActivity works too, and waits for its first listing.
     */
    private static FileBrowseActivity browse(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends FileBrowseActivity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(FileBrowseActivity.class);
            FileBrowseActivity dialog = Robolectric.buildActivity(type, intent).setup().get();
            awaitLoaded(dialog);
            return dialog;
        } catch (ClassNotFoundException e) {
            // An unknown class name in the intent fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Idles until the top info view is no longer visible, which the tests take as the end of a
     * folder scan.
     */
    private static void awaitLoaded(FileBrowseActivity dialog) {
        View scanning = dialog.findViewById(R.id.control_browse_top_info);
        TestApp.idleUntil(() -> scanning.getVisibility() != View.VISIBLE);
    }

    private static void pick(FileBrowseActivity dialog, String name) {
        // A missing name fails with the names shown; picking a folder starts a new listing, hence
        // the wait.
        int position = names(dialog).indexOf(name);
        assertTrue(name + " in " + names(dialog), position >= 0);
        dialog.getListView().performItemClick(null, position, position);
        TestApp.idle();
        awaitLoaded(dialog);
    }

    private static List<String> names(FileBrowseActivity dialog) {
        // The adapter's items are File objects; their names give the order on screen.
        ListAdapter adapter = dialog.getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** The id of the marker drawable that the list row of the named entry shows. */
    private static int marker(FileBrowseActivity dialog, String name) {
        // Builds a fresh row for the entry; its right icon must be a BitmapDrawable, and the
        // resource id its bitmap was made from is returned.
        View row = dialog.getListAdapter().getView(names(dialog).indexOf(name), null, dialog.getListView());
        Drawable icon = ((ImageView) row.findViewById(R.id.selectList_rightIcon)).getDrawable();
        return shadowOf(((BitmapDrawable) icon).getBitmap()).getCreatedFromResId();
    }

    /** Waits until the file dialogs' folder loaders have ended; their results then wait on the main looper. */
    private static void joinLoaders() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by class name prefix, which takes in the dialog's nested Thread subclasses.
            if (thread.getClass().getName().startsWith(FileBrowseActivity.class.getName())) {
                thread.join();
            }
        }
    }

    /**
     * Types into the latest dialog's password field and presses its positive button.
     */
    private static void typePassword(String password) {
        Dialog dialog = TestApp.latestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Waits for the worker thread until a dialog other than the progress one shows. */
    private static void awaitDialog() {
        TestApp.idleUntil(() -> {
            Dialog d = TestApp.latestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
    }

    /**
     * If a progress dialog is showing, idles until it closes; either way idles once more so posted
     * status updates land.
     */
    private static void awaitProgress() {
        Dialog progress = TestApp.latestDialog();
        if (progress instanceof ProgressDialog) {
            TestApp.idleUntil(() -> !progress.isShowing());
        }
        TestApp.idle();
    }

    private static String message() {
        return shadowOf((AlertDialog) TestApp.latestDialog()).getMessage().toString();
    }

    private static String status(ImportExport tools) {
        return ((TextView) tools.findViewById(R.id.control_backup_text)).getText().toString();
    }

    /** The source as ImportExport names it: long paths shortened around "...". */
    private static String shortPath(File file) {
        String path = file.getAbsolutePath();
        // Paths over 80 characters keep their first 70 and last 10 around the dots; e.g. a
        // 100-character path becomes 83 characters, and one of 80 stays whole.
        return path.length() > 80 ? path.substring(0, 70) + "..." + path.substring(path.length() - 10) : path;
    }

    /** The line with its modified time moved by delta milliseconds. */
    private static String shift(String line, long delta) {
        // Reads the item for its modified millis, puts the shifted Timestamp text in the
        // second-last value, just before categories, and quotes every value again.
        SecretItem item = CsvFormat.parse(line).get(0);
        List<String> values = TextUtil.parseCsvLine(line);
        values.set(values.size() - 2, new Timestamp(item.modified + delta).toString());
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() > 0 ? "," : "").append(TextUtil.quoteCsv(value));
        }
        return sb.toString();
    }

    /**
     * Read as UTF-8, as the test writes its files.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
