/*
 * Acts as the process-wide controller of an encrypted secret store: it loads each known preference
 * into static or instance fields at startup, and the change listener keeps them current
 * afterwards. It holds the master key in static fields, from which getKeyBytes derives a per-item
 * key used by CryptoUtil and, as the calls pass the item id, by CryptoProvider. Item creation,
 * update, deletion, CSV import and export, and full re-encryption all go to SecretDatabase. After
 * writes, refreshItemCount updates the item count and category list, and the item count enforces
 * the 100000 item limit. checkMasterKey is the login path: it either initializes the store, checks
 * the key through database.checkMigration while counting failed attempts, or switches to the
 * database opened with openDatabase(this, true) when the entry matches fakePassword. exitApp
 * finishes the registered activities and may end the process.
 */
package com.dalletra.secretsafefull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalletra.secretsafefull.ui.ErrorHandler;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.crypto.CryptoProvider;
import app.crypto.CryptoUtil;
import crypto.KeyEncoding;
import app.secrets.CategoryCount;
import secrets.FilterCursor;
import app.secrets.PendingSecret;
import app.secrets.SecretDatabase;
import app.secrets.SecretItem;
import app.secrets.SyncResult;
import app.support.ChangeTally;
import app.support.CheckResult;
import app.support.ContactData;
import support.CsvFormat;
import app.support.DiaryData;
import app.support.EncodedBytes;
import app.support.LinkData;
import app.support.LoginData;
import app.support.Logger;
import app.support.NoteData;
import app.support.PinData;
import app.support.SecretData;
import app.ui.ClipboardHelper;
import app.ui.SessionTimeout;

/**
 * Application controller.
 */
public class SecretSafe extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag used by every Log call in this class.
     */
    private static final String LOG_TAG = "secretsafefull.UI";
    /**
     * Used only in checkMasterKey, and only on login when fakePassword is set: an entry starting
     * with this prefix has the prefix stripped before hashing and comparison, so "SkIp__abc123" is
     * treated as "abc123".
     */
    private static final String SKIP_PASSWORD_PREFIX = "SkIp__";

    /**
     * Static, so the static getKeyBytes and getMasterKey can reach it without an instance. It is
     * null before login and after a failed login check, because checkMasterKey then calls
     * setMasterKey(null, false).
     */
    private static EncodedBytes masterKey;
    /**
     * Written only when setMasterKey is called with withBackup true, which is the change-dialog
     * path of checkMasterKey. restoreMasterKey copies it back when the new key fails the check.
     */
    private static EncodedBytes previousMasterKey;

    /**
     * These static settings start at these defaults and are overwritten by applyPreference during
     * onCreate and on every later preference change.
     */
    public static int vibrateDuration = 24;
    public static int clipboardTimeout = 30; // remove contents from clipboard after timeout
    public static boolean clipboardOverwrite = false;
    public static boolean noPersonalizedLearning = false;
    public static boolean useCategories = false;
    public static boolean hidePassword = false;
    public static boolean showKeyboardOnStart = false;
    public static boolean dontHideFromRecent = false;

    /**
     * Created once at class load with the default locale, so they keep the locale that was current
     * at that moment.
     */
    public static DateFormat dateLong = DateFormat.getDateInstance(DateFormat.LONG);
    public static DateFormat dateMedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
    public static DateFormat dateShort = DateFormat.getDateInstance(DateFormat.SHORT);
    public static DateFormat timeLong = DateFormat.getTimeInstance(DateFormat.LONG);
    public static DateFormat timeMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    public static DateFormat timeShort = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * checkMasterKey closes this database and replaces it with another one in the fakePassword
     * branch, so read the field each time instead of keeping a reference.
     */
    public SecretDatabase database;

    /** The current user-defined categories. */
    private List<String> categories;

    /**
     * Style resource id from getFontResource; both font getters map a value of -1 to
     * Text_medium_mono.
     */
    private int editorFontResource;
    private int multiFontResource;

    /**
     * Set to true in checkMasterKey when the entered secret equals fakePassword. While it is true,
     * insertSampleData adds no sample items and checkMasterKey skips the normal key check.
     */
    boolean fakePasswordUsed = false;
    /**
     * Trimmed, non-empty value of preference_fake_password, or null when that value is blank or
     * absent, which turns the fakePassword branch of checkMasterKey off.
     */
    String fakePassword = null;

    /**
     * Keyed by activity class, so registering a second instance of the same class replaces the
     * first. exitApp finishes every value and then empties the map.
     */
    private final HashMap<Class<?>, Activity> activities = new HashMap<>(); // class, activity

    /**
     * When true, the next exitApp clears the clipboard and resets this flag.
     */
    private boolean exitPending = false;
    /**
     * Comes from preference_common_forceExit; wipeDatabase also sets it. When it is true, exitApp
     * closes the database and ends the process.
     */
    private boolean forceExit = false;
    public boolean exitOnScreenOff = true;

    /**
     * Cache for getBackupDirectory. applyPreference sets it only when the configured path is an
     * existing directory.
     */
    private File backupDirectory = null;

    private int itemCount = 0;          // No. of secrets in database
    /**
     * A value of 0 turns the limit off: it is set for "NOTHING" or unparseable text, and
     * checkMasterKey then shows the plain wrong-key message with no remaining count.
     */
    private int maxAttempts = 7;        // Boundary for removing database after failed login attempts
    /**
     * Written by checkDatabaseVersion on failure. exitApp throws it wrapped in a RuntimeException
     * instead of calling System.exit.
     */
    private Throwable lastError = null; // Stores the last exception that occurred

    /**
     * Set through setInitMode. While it is true, checkMasterKey treats the entry as a brand-new
     * master secret and clears the flag after initializing the store.
     */
    private boolean initMode = false;

    /**
     * ORDER BY fragment passed to every queryItems call; isNotSortedByType looks for "type" in it.
     */
    String sortOrder = "title COLLATE NOCASE ASC";
    String listStyle = "oneline";


    /** Return if master key is not present. */
    public static boolean isMasterKeyMissing() {
        // saveMasterKeyState applies the same test before storing the key.
        return masterKey == null || masterKey.getData() == null;
    }

    /**
     * For each known preference, onCreate stores the default only if no value exists and then
     * applies the stored value. This way every field matches the stored preferences before the
     * listener is registered and the database is opened.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        lastError = null;

        Logger.logDeviceInfo(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Configure default preference values not yet set
        if (!prefs.contains("preference_common_noPersonalizedLearning")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_common_noPersonalizedLearning", false);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // applyPreference call just below already reads the new default.
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_noPersonalizedLearning", true);

        if (!prefs.contains("preference_common_forceExit")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_common_forceExit", true);
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_forceExit", true);

        if (!prefs.contains("preference_common_exitOnScreenOff")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_common_exitOnScreenOff", true);
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_exitOnScreenOff", true);

        if (!prefs.contains("preference_layout_dontHideFromRecent")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_layout_dontHideFromRecent", false);
            pEdit.apply();
        }
        applyPreference(prefs, "preference_layout_dontHideFromRecent", true);

        if (!prefs.contains("preference_layout_sortOrder")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putString("preference_layout_sortOrder", "title COLLATE NOCASE ASC");
            pEdit.apply();
        }
        applyPreference(prefs, "preference_layout_sortOrder", true);

        if (!prefs.contains("preference_layout_useCategories")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_layout_useCategories", false);
            pEdit.apply();
        }
        applyPreference(prefs, "preference_layout_useCategories", true);

        if (!prefs.contains("preference_layout_listStyle")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putString("preference_layout_listStyle", "oneline");
            pEdit.apply();
        }
        applyPreference(prefs, "preference_layout_listStyle", true);

        if (!prefs.contains("preference_layout_editorFont")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putString("preference_layout_editorFont", "medium_mono");
            pEdit.apply();
        }
        applyPreference(prefs, "preference_layout_editorFont", true);

        if (!prefs.contains("preference_layout_editorMultiFont")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putString("preference_layout_editorMultiFont", "medium_mono");
            pEdit.apply();
        }
        applyPreference(prefs, "preference_layout_editorMultiFont", true);

        if (!prefs.contains("preference_common_destroyOnMaxAttempt")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            // Stored as a string like the other numeric preferences; applyPreference also accepts
            // the value "NOTHING", which becomes a limit of 0.
            pEdit.putString("preference_common_destroyOnMaxAttempt", Integer.toString(7));
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_destroyOnMaxAttempt", true);

        if (!prefs.contains("preference_layout_hidePassword")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_layout_hidePassword", false);
            pEdit.apply();
        }
        applyPreference(prefs, "preference_layout_hidePassword", true);

        if (!prefs.contains("preference_common_timeoutLimit")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            // applyPreference passes the parsed value to SessionTimeout.setTimeoutSeconds, so the
            // default of 120 means seconds.
            pEdit.putString("preference_common_timeoutLimit", Integer.toString(120));
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_timeoutLimit", true);

        if (!prefs.contains("preference_common_clipboardTimeout")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putString("preference_common_clipboardTimeout", Integer.toString(30));
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_clipboardTimeout", true);

        if (!prefs.contains("preference_common_showKeyboardOnStart")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_common_showKeyboardOnStart", false);
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_showKeyboardOnStart", true);

        if (!prefs.contains("preference_common_vibrateForPassword")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putString("preference_common_vibrateForPassword", Integer.toString(24));
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_vibrateForPassword", true);

        if (!prefs.contains("preference_common_clipboardOverwrite")) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("preference_common_clipboardOverwrite", false);
            pEdit.apply();
        }
        applyPreference(prefs, "preference_common_clipboardOverwrite", true);
        // Applied without storing a default: an absent key reads as "", which leaves fakePassword
        // null.
        applyPreference(prefs, "preference_fake_password", true);

        // Listen for changes in the settings
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Opens the database with the flag set to false; checkMasterKey may later swap it for the
        // database opened with true.
        database = SecretDatabase.openDatabase(this, false);
    }

    /**
     * Android calls this for any changed key. Keys that applyPreference does not know match no
     * branch and change nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Every change of one of the preferences leads to this code call

        applyPreference(prefs, key, false);
    }

    /**
     * Dispatches on the key and reads the current value with the same default that onCreate
     * stores. Numeric settings are stored as strings and go through parseIntSafe, so unparseable
     * text falls back to the given default instead of throwing.
     */
    private void applyPreference(SharedPreferences prefs, String key, boolean initialSetup) {

        if ("preference_common_timeoutLimit".equals(key)) {
            int newTimeout = parseIntSafe(
                prefs.getString("preference_common_timeoutLimit",
                    Integer.toString(120)),
                120);
            SessionTimeout.setTimeoutSeconds(newTimeout);

        } else if ("preference_common_clipboardTimeout".equals(key)) {
            clipboardTimeout = parseIntSafe(
                prefs.getString("preference_common_clipboardTimeout",
                    Integer.toString(30)),
                30);

        } else if ("preference_common_showKeyboardOnStart".equals(key)) {
            showKeyboardOnStart = prefs.getBoolean("preference_common_showKeyboardOnStart", false);

        } else if ("preference_common_vibrateForPassword".equals(key)) {
            vibrateDuration = parseIntSafe(
                prefs.getString("preference_common_vibrateForPassword",
                    Integer.toString(120)),
                24);

        } else if ("preference_common_destroyOnMaxAttempt".equals(key)) {
            // "NOTHING" sets 0; "5" sets 5; unparseable text such as "abc" also sets 0 through
            // parseIntSafe's default.
            String value = prefs.getString("preference_common_destroyOnMaxAttempt", Integer.toString(7));
            if ("NOTHING".equals(value)) {
                maxAttempts = 0;
            } else {
                maxAttempts = parseIntSafe(value, 0);
            }

        } else if ("preference_layout_useCategories".equals(key)) {
            useCategories = prefs.getBoolean("preference_layout_useCategories", false);

        } else if ("preference_layout_sortOrder".equals(key)) {
            sortOrder = prefs.getString("preference_layout_sortOrder", "title COLLATE NOCASE ASC");

        } else if ("preference_layout_listStyle".equals(key)) {
            listStyle = prefs.getString("preference_layout_listStyle", "oneline");

        } else if ("preference_layout_editorFont".equals(key)) {
            editorFontResource =
                getFontResource(prefs.getString("preference_layout_editorFont", "medium_mono"));

        } else if ("preference_layout_editorMultiFont".equals(key)) {
            multiFontResource =
                getFontResource(prefs.getString("preference_layout_editorMultiFont", "medium_mono"));

        } else if ("preference_layout_hidePassword".equals(key)) {
            hidePassword = prefs.getBoolean("preference_layout_hidePassword", false);

        } else if ("preference_common_noPersonalizedLearning".equals(key)) {
            noPersonalizedLearning =
                prefs.getBoolean("preference_common_noPersonalizedLearning", false);

        } else if ("preference_common_forceExit".equals(key)) {
            forceExit = prefs.getBoolean("preference_common_forceExit", true);

        } else if ("preference_common_exitOnScreenOff".equals(key)) {
            exitOnScreenOff = prefs.getBoolean("preference_common_exitOnScreenOff", true);

        } else if ("preference_layout_dontHideFromRecent".equals(key)) {
            dontHideFromRecent = prefs.getBoolean("preference_layout_dontHideFromRecent", false);

        } else if ("preference_common_clipboardOverwrite".equals(key)) {
            clipboardOverwrite = prefs.getBoolean("preference_common_clipboardOverwrite", false);

        } else if ("preference_backup_path".equals(key)) {
            // The default comes from getBackupDirectory, which may itself read this preference. A
            // path that is not an existing directory leaves backupDirectory at its previous value.
            String value = prefs.getString("preference_backup_path", getBackupDirectory());
            if (value != null && value.length() > 0) {
                File backupDir = new File(value);
                if (backupDir.isDirectory()) {
                    backupDirectory = backupDir;
                }
            }

        } else if ("preference_fake_password".equals(key)) {
            // Example: "  pw  " becomes "pw", while "   " becomes null.
            String value = prefs.getString("preference_fake_password", "");
            if (value != null) {
                value = value.trim();
                if (value.length() > 0) {
                    fakePassword = value;
                } else {
                    fakePassword = null;
                }
            } else {
                fakePassword = null;
            }
        }
    }

    /**
     * Returns the default for null or "" and logs before returning it for unparseable text.
     * Example: "12" gives 12, "12s" gives the default, and "-5" is returned as -5 because there is
     * no range check.
     */
    private int parseIntSafe(String string, int defaultValue) {
        int value;
        try {
            if (string != null && !"".equals(string)) {
                value = Integer.parseInt(string);
            } else {
                value = defaultValue;
            }
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "safeIntegerParse detected NumberFormatException", e);
            value = defaultValue;
        }
        return value;
    }

    /**
     * With withBackup true, the current key is kept in previousMasterKey first, so
     * restoreMasterKey can undo the change.
     */
    private void setMasterKey(EncodedBytes newKey, boolean withBackup) {
        if (withBackup) {
            previousMasterKey = masterKey;
        }
        masterKey = newKey;
    }

    /**
     * Leaves previousMasterKey unchanged, so a later restore returns the same key again.
     */
    private void restoreMasterKey() {
        masterKey = previousMasterKey;
    }

    /**
     * Maps a preference value to a text style. Any unknown name, "medium_mono" or null falls
     * through to Text_medium_mono.
     */
    private int getFontResource(String fontName) {
        if ("small_mono".equals(fontName)) {
            return R.style.Text_small_mono;
        }
        if ("large_mono".equals(fontName)) {
            return R.style.Text_large_mono;
        }
        if ("huge_mono".equals(fontName)) {
            return R.style.Text_huge_mono;
        }
        if ("small_sans".equals(fontName)) {
            return R.style.Text_small_sans;
        }
        if ("medium_sans".equals(fontName)) {
            return R.style.Text_medium_sans;
        }
        if ("large_sans".equals(fontName)) {
            return R.style.Text_large_sans;
        }
        if ("huge_sans".equals(fontName)) {
            return R.style.Text_huge_sans;
        }
        if ("small_serif".equals(fontName)) {
            return R.style.Text_small_serif;
        }
        if ("medium_serif".equals(fontName)) {
            return R.style.Text_medium_serif;
        }
        if ("large_serif".equals(fontName)) {
            return R.style.Text_large_serif;
        }
        if ("huge_serif".equals(fontName)) {
            return R.style.Text_huge_serif;
        }
        return R.style.Text_medium_mono;
    }

    /** Return the key bytes for the given item, derived from the master key. */
    public static byte[] getKeyBytes(long itemId) {
        // Each item id yields its own key from the same master key, so an item must be decrypted
        // with the id it was encrypted under. Calling this before a key is set throws a
        // NullPointerException.
        return masterKey.deriveKey(itemId);
    }

    /** Expose the master key EncodedBytes object. */
    public static EncodedBytes getMasterKey() {
        // Returns the shared static object itself, so any change a caller makes to it affects
        // every user of the master key.
        return masterKey;
    }

    /**
     * Creates the initial key pair and the store contents. If building the three sample items
     * throws, initialValues stays null and the database is initialized without them, and the same
     * happens when fakePasswordUsed is true.
     */
    private void insertSampleData() {
        String[] initialKeyPair = CryptoProvider.createSecretPair();

        SecretItem[] initialValues = null;
        if (!fakePasswordUsed) {
            try {
                Resources res = getResources();
                NoteData sourceNote = new NoteData(res.getString(R.string.sample_note_note));
                LoginData sourceLogin = new LoginData(
                    res.getString(R.string.sample_up_user),
                    res.getString(R.string.sample_up_password),
                    res.getString(R.string.sample_up_url));
                PinData sourcePin = new PinData(
                    res.getString(R.string.sample_pin_pin),
                    res.getString(R.string.sample_pin_puk),
                    res.getString(R.string.sample_pin_info));
                // All three sample items share this timestamp.
                long now = System.currentTimeMillis();
                initialValues = new SecretItem[] {
                    new SecretItem(0L, res.getString(R.string.sample_note_title),
                        sourceNote.getType(), now, null, sourceNote),
                    new SecretItem(0L, res.getString(R.string.sample_up_title),
                        sourceLogin.getType(), now, null, sourceLogin),
                    new SecretItem(0L, res.getString(R.string.sample_pin_title),
                        sourcePin.getType(), now, null, sourcePin)
                };
            } catch (Exception e) {
                Log.e(LOG_TAG, "Creation of initial values failed!", e);
            }
        }
        database.initDatabase(initialKeyPair, initialValues);
        refreshItemCount();
    }

    /**
     * Example: itemCount 99997 and count 3 give 100000, which is not below the limit, so the
     * result is false.
     */
    private boolean hasRoomFor(int count) {
        return itemCount + count < 100000;
    }

// -----------------------------------------------------------------------------------------
// applications methods
// -----------------------------------------------------------------------------------------

    public SecretItem createItem(String title, String categories, SecretData data) {
        // Returns null without saving when the item limit is reached. The new item gets id 0 and
        // the current time, and the count is refreshed only when the database returned a saved
        // item.
        if (!isBelowItemLimit()) {
            return null;
        }
        SecretItem itemShell = new SecretItem(0L, title, data.getType(), System.currentTimeMillis(),
            categories, data);
        SecretItem item = database.saveSecretItem(itemShell);
        if (item != null) {
            refreshItemCount();
        }
        return item;
    }

    /**
     * With the default "title COLLATE NOCASE ASC" this returns true; with a null sortOrder it
     * returns false.
     */
    public boolean isNotSortedByType() {
        return sortOrder != null && !sortOrder.contains("type");
    }

    /**
     * Encodes under the key derived from itemId before building the item, and rethrows after
     * logging, so a failed encode writes nothing.
     */
    public SecretItem updateItem(long itemId, String title, String categories, SecretData data) {
        byte[] encodedData;
        try {
            encodedData = CryptoProvider.encodeSecret(data, itemId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "UpdateSecret failed!", e);
            throw e;
        }
        SecretItem itemShell = new SecretItem(itemId, title, data.getType(), System.currentTimeMillis(),
            categories, encodedData);
        SecretItem item = database.updateSecretItem(itemShell);
        // An update does not change the number of items, but it can change the categories, so a
        // refresh is needed only when categories are in use.
        if (SecretSafe.useCategories) {
            refreshItemCount();
        }
        return item;
    }

    /**
     * The refresh updates both the item count and the category list.
     */
    public void deleteItem(long itemId) {
        database.deleteSecretItem(itemId);
        refreshItemCount();
    }

    /** Delete all secrets and reset the item count. */
    public void deleteAllItems() {
        // Only the count is reset here; the category list keeps its entries until the next
        // refreshItemCount or loadCategories.
        database.deleteAllSecrets();
        itemCount = 0;
    }

    /**
     * Unlike wipeDatabase, this leaves the app running and only resets the count.
     */
    public void destroyAllData() {
        database.dropTables();
        itemCount = 0;
        Toast.makeText(this, "Database was destroyed!", Toast.LENGTH_LONG).show();
    }

    /**
     * Setting forceExit makes exitApp close the database and end the process after finishing the
     * activities.
     */
    public void wipeDatabase(Activity activity) {
        database.dropTables();
        Toast.makeText(this, R.string.alert_database_destroyed, Toast.LENGTH_LONG).show();
        forceExit = true; // force a hard exit
        exitApp(activity);
    }

    /**
     * Decrypts the source with its own id and passes the plain data to createItem, which saves it
     * as a new item. The title becomes the source title plus a space and the localized "copyOf"
     * text. On success the editor opens for the new item.
     */
    public void duplicateItem(Activity activity, long itemId) {
        if (!isBelowItemLimit()) {
            return;
        }
        SecretItem secret = database.getSecretWithData(itemId);
        SecretData secretData = CryptoProvider.decodeSecret(secret.type, secret.encryptedData,
            secret.itemId);

        String ofText = getResources().getString(R.string.copyOf);
        String newTitle = secret.title + " " + ofText;

        SecretItem newSecret;
        try {
            newSecret = createItem(newTitle, secret.categories, secretData);
        } catch (Exception e) {
            Toast.makeText(this, "Error creating the duplicate!", Toast.LENGTH_LONG).show();
            return;
        }
        if (newSecret == null) {
            Toast.makeText(this, "Error creating the duplicate!", Toast.LENGTH_LONG).show();
            return;
        }
        refreshItemCount();

        editItem(activity, newSecret.itemId);
    }

// -----------------------------------------------------------------------------------------
// Activity invocation methods
// -----------------------------------------------------------------------------------------

    public void startNewEditor(Activity activity, String typeId, String wantedCategory) {

        // Maps a type id to its editor class; null or any unknown id opens the note editor. The
        // wanted category, which may be null, travels as EXTRA_WANTED_CATEGORY.
        Class wantedEditor;
        if ("up".equals(typeId)) {
            wantedEditor = Editor_up.class;
        } else if ("pin".equals(typeId)) {
            wantedEditor = Editor_pin.class;
        } else if ("link".equals(typeId)) {
            wantedEditor = Editor_link.class;
        } else if ("contact".equals(typeId)) {
            wantedEditor = Editor_contact.class;
        } else if ("diary".equals(typeId)) {
            wantedEditor = Editor_diary.class;
        } else {
            wantedEditor = Editor_note.class;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(SecretSafe.this, wantedEditor);
        intent.putExtra("EXTRA_WANTED_CATEGORY", wantedCategory);
        activity.startActivity(intent);
    }

    public void editItem(Activity activity, long itemId) {
        // The full secret is loaded only to read its type for choosing the editor and its id for
        // the "id" extra, which uses the same type mapping as startNewEditor.
        SecretItem secret = database.getSecretWithData(itemId);
        Class wantedEditor;
        if ("up".equals(secret.type)) {
            wantedEditor = Editor_up.class;
        } else if ("pin".equals(secret.type)) {
            wantedEditor = Editor_pin.class;
        } else if ("link".equals(secret.type)) {
            wantedEditor = Editor_link.class;
        } else if ("contact".equals(secret.type)) {
            wantedEditor = Editor_contact.class;
        } else if ("diary".equals(secret.type)) {
            wantedEditor = Editor_diary.class;
        } else {
            wantedEditor = Editor_note.class;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(SecretSafe.this, wantedEditor);
        intent.putExtra("id", secret.itemId);
        activity.startActivity(intent);
    }

    public void displayItem(Activity activity, long itemId) {
        // The display activity is chosen from the runtime class of the decrypted data, not from
        // the stored type string, and it receives both the item and its decrypted data as extras.
        SecretItem secretItem = database.getSecretWithData(itemId);
        if (secretItem == null) {
            Toast.makeText(this,"ERROR: Fetching item with ID " + itemId, Toast.LENGTH_LONG).show();
            return;
        }
        SecretData data = CryptoProvider.decodeSecret(secretItem.type,
            secretItem.encryptedData, secretItem.itemId);
        if (data == null) {
            Toast.makeText(this,"ERROR: Encoded data is invalid!", Toast.LENGTH_LONG).show();
            return;
        }
        Class displayActivity;
        Intent intent = new Intent();
        if (data instanceof LoginData) {
            displayActivity = Display_up.class;

        } else if (data instanceof PinData) {
            displayActivity = Display_pin.class;

        } else if (data instanceof LinkData) {
            // A non-blank link is opened directly with ACTION_VIEW. If parsing or starting the
            // view throws, for example when no activity can handle the URI, the method falls back
            // to Display_link.
            String url = ((LinkData)data).getLink();
            if (url != null && !url.trim().equals("")) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,uri);
                    activity.startActivity(viewIntent);
                    return;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to open url " + url, e);
                }
            }
            displayActivity = Display_link.class;

        } else if (data instanceof DiaryData) {
            displayActivity = Display_diary.class;

        } else if (data instanceof ContactData) {
            displayActivity = Display_contact.class;

        } else {
            displayActivity = Display_note.class;
        }
        intent.setClass(this, displayActivity);
        intent.putExtra("secret", secretItem);
        intent.putExtra("data", data);
        activity.startActivity(intent);
    }

    /** Re-encrypt all Secrets using the new masterKey. */
    public int reEncryptAll(CharSequence newMasterSecret, boolean onStartup) {
        // Works in phases: read every id and blob, decrypt all of them with the current master
        // key, encrypt all of them under keys derived from the new one, commit everything with a
        // new key pair in one call, and only then switch the in-memory key. Any failure returns -1
        // before the next phase. onStartup only decides whether failures are logged or reported.
        // On success it returns the number of items.
        EncodedBytes newMasterKey;
        try {
            newMasterKey = new EncodedBytes(newMasterSecret);
        } catch (Exception e) {
            ErrorHandler.report(this, "SecretSafe.reEncryptAll: master key hashing failed", e);
            return -1;
        }
        // itemCount only sets the initial capacity; the list grows as needed.
        ArrayList<PendingSecret> pendingSecrets = new ArrayList<>(itemCount);
        try (Cursor cursor = database.queryItems(SecretItem.idSecretColumns, null, "_ID ASC")) {
            while (cursor.moveToNext()) {
                // Column 0 is the id and column 1 the encrypted blob, following the order of
                // SecretItem.idSecretColumns.
                PendingSecret pendingSecret = new PendingSecret(cursor.getLong(0), cursor.getBlob(1));
                pendingSecrets.add(pendingSecret);
            }
        }

        int max = pendingSecrets.size();
        for (int n = 0; n < pendingSecrets.size(); ++n) {
            PendingSecret item = pendingSecrets.get(n);
            try {
                // encryptedData is cleared after decryption, and plainText after re-encryption
                // below, so each entry holds one form at a time and commitMigration receives only
                // the new ciphertext.
                item.plainText = CryptoUtil.decrypt(getKeyBytes(item.id), item.encryptedData);
                item.encryptedData = null;
            } catch (Exception e) {
                if (onStartup) {
                    Log.e(LOG_TAG, "SecretSafe.reEncryptAll: decrypt of item " + n + " of " + max +
                        " failed! SecretItemProvider.MODE = " + SecretDatabase.dataVersion, e);
                } else {
                    ErrorHandler.report(this, "decrypt of item " + n + " of " + max + " failed!", e);
                }
                return -1;
            }
            if (item.plainText == null) {
                if (onStartup) {
                    Log.e(LOG_TAG, "SecretSafe.reEncryptAll: decrypt of item " + n + " of " + max + " failed! " +
                        "SecretItemProvider.MODE = " + SecretDatabase.dataVersion +
                        " decrypt returned null");
                } else {
                    ErrorHandler.report(this, "decrypt of item " + n + " of " + max + " failed!", null);
                }
                return -1;
            }
        }

        // Built from the new key before any item is re-encrypted, and handed to commitMigration
        // together with the items.
        String[] newKeyPair = CryptoUtil.createKeyPair(newMasterKey.getData());

        for (int n = 0; n < pendingSecrets.size(); ++n) {
            PendingSecret item = pendingSecrets.get(n);
            try {
                item.encryptedData = CryptoUtil.encrypt(newMasterKey.deriveKey(item.id), item.plainText);
                item.plainText = null;
            } catch (Exception e) {
                if (onStartup) {
                    Log.e(LOG_TAG, "SecretSafe.reEncryptAll: re-encrypt of item " + n + " of " + max +
                        " failed! SecretItemProvider.MODE = " + SecretDatabase.dataVersion, e);
                } else {
                    ErrorHandler.report(this, "re-encrypt of item " + n + " of " + max + " failed!", e);
                }
                return -1;
            }
        }
        try {
            database.commitMigration(pendingSecrets, newKeyPair);
        } catch (Exception e) {
            if (onStartup) {
                Log.e(LOG_TAG, "SecretSafe.reEncryptAll: failed on database transaction!", e);
            } else {
                ErrorHandler.report(this, "reEncryptAll: failed on database transaction!", e);
            }
            return -1;
        }

        try {
            // No backup is kept, because the database has already been committed under the new
            // key.
            setMasterKey(newMasterKey, false);
        } catch (Exception e) {
            if (onStartup) {
                Log.e(LOG_TAG, "SecretSafe.reEncryptAll: final storage of master key failed!", e);
            } else {
                ErrorHandler.report(this, "SecretSafe.reEncryptAll: final storage of master key failed!", e);
            }
            return -1;
        }
        return max;
    }

    /**
     * Pairs with saveMasterKeyState through the "hsk" bundle key. It returns false and leaves the
     * key unchanged when the entry is absent, and refreshes the count and categories after
     * restoring.
     */
    public boolean restoreMasterKeyFromState(Bundle savedInstanceState) {
        if (!savedInstanceState.containsKey("hsk")) {
            return false;
        }
        String encodedKey = savedInstanceState.getString("hsk");
        masterKey = new EncodedBytes(KeyEncoding.decode(encodedKey));
        refreshItemCount();
        return true;
    }

    public void registerActivity(Activity activity) {
        // Needed for exitApp to finish this activity on exit.
        activities.put(activity.getClass(), activity);
    }

    /**
     * Without a filter, list views use the database's list cursor and other callers get the base
     * columns. With a filter, the full secret columns are queried and wrapped in FilterCursor.
     * Every branch uses the current sortOrder.
     */
    public Cursor queryItems(String whereClause, String filter, boolean listview) {
        if (filter == null) {
            if (listview) {
                return database.getSecretListCursor(false, whereClause, sortOrder);
            } else {
                return database.queryItems(SecretItem.baseColumns, whereClause, sortOrder);
            }
        } else {
            return new FilterCursor(filter, database.queryItems(SecretItem.secretColumns, whereClause, sortOrder),
                listview);
        }
    }

    public void saveBackupPath(File backupPath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor pEdit = prefs.edit();
        // Writing the preference triggers onSharedPreferenceChanged, which updates backupDirectory
        // if the path is an existing directory.
        pEdit.putString("preference_backup_path", backupPath.getAbsolutePath());
        pEdit.apply();
    }

    public void setExitPending(boolean exitPending) {
        this.exitPending = exitPending;
    }
    public void setInitMode(boolean initMode) {
        this.initMode = initMode;
    }
    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    /**
     * Returns false and writes nothing when no key is set. Otherwise the key bytes are stored as
     * text under "hsk" for restoreMasterKeyFromState.
     */
    public boolean saveMasterKeyState(Bundle savedInstanceState) {

        if (masterKey == null || masterKey.getData() == null) {
            return false;
        }
        String encodedKey = KeyEncoding.encode(masterKey.getData());
        savedInstanceState.putString("hsk", encodedKey);
        return true;
    }

    public CheckResult checkMasterKey(CharSequence newMasterSecret, boolean calledFromChangeDialog) {

        Log.d(LOG_TAG, "SecretSafe.checkMasterKey appMode=" + SecretDatabase.dataVersion + ", calledFromChangeDialog=" + calledFromChangeDialog +
            ", fakePassword=" + (fakePassword != null ? "***" : null));

        // Hashed up front; it is hashed again below only if SKIP_PASSWORD_PREFIX is stripped.
        EncodedBytes newMasterKey = new EncodedBytes(newMasterSecret);

        // Only a login entry is compared with fakePassword, never an entry from the change dialog.
        // Example with fakePassword "decoy": "decoy" and "SkIp__decoy" both set fakePasswordUsed,
        // while "SkIp__real" logs in normally with the key of "real".
        if (!calledFromChangeDialog && fakePassword != null) {

            CharSequence masterSecretCheck = newMasterSecret;
            CharSequence compareTo = newMasterSecret;

            if (masterSecretCheck.toString().startsWith(SKIP_PASSWORD_PREFIX)) {
                compareTo = masterSecretCheck.toString().substring(SKIP_PASSWORD_PREFIX.length());
                newMasterKey = new EncodedBytes(compareTo);
                newMasterSecret = compareTo;
            }
            if (fakePassword.equals(compareTo.toString())) {
                fakePasswordUsed = true;
            }
        }
        if (calledFromChangeDialog || !fakePasswordUsed) {

            String alertText;
            // Init mode accepts any secret of at least six characters as the new master key and
            // creates the store with sample data. Example: a five-character entry returns code -2
            // with the too-short message.
            if (initMode) {
                Log.d(LOG_TAG, "SecretSafe.checkMasterKey INIT mode");
                int secretLength = newMasterSecret.length();
                if (secretLength < 6) {
                    return new CheckResult(-2,
                        getResources().getString(R.string.alert_masterkey_to_short), Toast.LENGTH_LONG);
                }
                setMasterKey(newMasterKey, false);
                insertSampleData();
                initMode = false;
                return new CheckResult(2);
            } else {
                Log.d(LOG_TAG,"SecretSafe.checkMasterKey NORMAL mode");
                // The change dialog keeps a backup, so the old key can be restored below if
                // checkMigration rejects the new one.
                setMasterKey(newMasterKey, calledFromChangeDialog);
                // A negative result means rejection: -1 is mapped to result code 4, and other
                // values carry the failed-attempt count as -(count + 1).
                int badAttemptsCount = database.checkMigration();
                if (badAttemptsCount < 0) {
                    if (calledFromChangeDialog) {
                        restoreMasterKey();
                    } else {
                        setMasterKey(null, false);
                    }
                    if (badAttemptsCount == -1) {
                        return new CheckResult(4);
                    }
                    // A negative value was returned, i.e. master key is incorrect
                    if (maxAttempts > 0) {
                        // Example with maxAttempts 7: -3 gives 2 failures and 5 remaining. -8
                        // gives 6 failures and 1 remaining, so the final warning is shown. -9
                        // gives 7 failures, which reaches the limit and returns code 3.
                        int consecutiveFailCount = -badAttemptsCount - 1;
                        if (consecutiveFailCount >= maxAttempts) {
                            return new CheckResult(3);
                        }
                        int remainingAttempts = maxAttempts - consecutiveFailCount;
                        if (remainingAttempts == 1) {
                            alertText = getResources().getString(R.string.alert_masterkey_was_wrong_final);
                            return new CheckResult(-1, alertText, Toast.LENGTH_LONG);
                        }
                        alertText = getResources().getString(R.string.alert_masterkey_was_wrong_more);
                        alertText = String.format(alertText, maxAttempts - consecutiveFailCount);
                        return new CheckResult(-1, alertText, Toast.LENGTH_LONG);
                    }
                    return new CheckResult(-1, getResources().
                        getString(R.string.alert_masterkey_was_wrong), Toast.LENGTH_LONG);
                }

                // badAttemptsCount >= 0
                boolean longMessage = false;
                // The message is shown long only when earlier failed attempts are being
                // reported.
                if (calledFromChangeDialog) {
                    alertText = getResources().getString(R.string.alert_masterchange_was_correct);
                } else if (badAttemptsCount == 0) {
                    alertText = getResources().getString(R.string.alert_masterkey_was_correct);
                } else if (badAttemptsCount == 1) {
                    alertText = getResources().getString(R.string.alert_masterkey_previous_failure1);
                    longMessage = true;
                } else {
                    alertText = String.format(getResources().getString(R.string.alert_masterkey_previous_failures), badAttemptsCount);
                    longMessage = true;
                }
                return new CheckResult(0, alertText, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            }

        } else {
            // The fakePassword branch: it closes the current database and opens the one selected
            // by the true flag. That database is initialized when its version is not positive, the
            // checkMigration result is ignored, and result code 0 is always returned.
            setMasterKey(newMasterKey, calledFromChangeDialog);
            if (database != null) {
                database.close();
            }
            database = SecretDatabase.openDatabase(this, true);
            int version = database.getDataModelVersion();
            if (version <= 0) {
                insertSampleData();
            }
            database.checkMigration();

            String alertText = getResources().getString(R.string.alert_masterkey_was_correct);
            boolean longMessage = false;
            // If the data is older than TARGET_VERSION, every item is re-encrypted with the same
            // secret and the version is raised only when that succeeds.
            if (SecretDatabase.dataVersion < SecretDatabase.TARGET_VERSION) {
                longMessage = true;
                int migratedCount = reEncryptAll(newMasterSecret, true);
                if (migratedCount >= 0) {
                    SecretDatabase.dataVersion = SecretDatabase.TARGET_VERSION;
                    alertText+= "\n\nMigration (V3.5) was successfully performed.";
                } else {
                    alertText+= "\n\nData re-encryption for migration to V3.5 failed!";
                }
            }
            return new CheckResult(0, alertText, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
    }

    /** Export all items to the passed StringBuilder and return the number of items. */
    public int exportAllItems(StringBuilder buf) {
        // This local counter hides the itemCount field, so exporting never changes the stored
        // count.
        int itemCount = 0;
        // Per SecretItem.typedColumns the columns are: 0 id, 1 type, 2 title, 3 encrypted blob, 4
        // modified time, 5 categories. Rows are ordered by type and then title, and each becomes
        // one CSV line ending in '\n'. An empty database returns 0 and leaves buf unchanged.
        try (Cursor cursor = database.queryItems(SecretItem.typedColumns, null,
            "type ASC, title COLLATE NOCASE ASC")) {
            if (cursor.moveToFirst()) {
                do {
                    long itemId = cursor.getLong(0);
                    String type = cursor.getString(1);
                    String title = cursor.getString(2);
                    String categories = cursor.getString(5);
                    long modified = cursor.getLong(4);
                    byte[] encryptedData = cursor.getBlob(3);
                    SecretData secretData = CryptoProvider.decodeSecret(type, encryptedData, itemId);
                    String secretCsv = CsvFormat.format(type, title, categories, modified, secretData);
                    buf.append(secretCsv);
                    buf.append('\n');
                    ++itemCount;
                } while (cursor.moveToNext());
            }
        }
        return itemCount;
    }

    /** Import the items of the passed CSV buffer. */
    public ChangeTally importItems(String importBuffer) {
        // untouched starts with every local id and loses each id the import matches. Afterwards
        // removed counts updated ids, and skipped counts ids whose local copy was newer plus the
        // local ids not in the file.
        List<SecretItem> items = CsvFormat.parse(importBuffer);
        // Collect all item IDs that may not have been replaced
        Set<Long> untouched = database.getAllIds();
        int itemsToImport = items.size();
        Set<Long> remoteUpdates = new HashSet<>();
        Set<Long> remoteTooOld = new HashSet<>();

        ChangeTally tally = new ChangeTally(itemsToImport);
        try {
            for (SecretItem item : items) {
                // itemCount is refreshed only in the finally block, so during the loop the check
                // uses the count from before the import plus the items added so far. Example:
                // 99997 stored items and 2 added give 99997 + 3 = 100000, so the import stops and
                // is marked locked.
                if (!hasRoomFor(tally.added + 1)) {
                    tally.locked = true;
                    break;
                }
                SyncResult result = database.syncSecret(item);
                if (result != null) {
                    long itemId = result.getItemId();
                    if (result.getStatus() == SyncResult.SyncStatus.UPDATED) {
                        remoteUpdates.add(itemId);
                        untouched.remove(itemId);
                    } else if (result.getStatus() == SyncResult.SyncStatus.TARGET_IS_NEWER) {
                        remoteTooOld.add(itemId);
                        untouched.remove(itemId);
                    } else if (result.getStatus() == SyncResult.SyncStatus.NEW) {
                        ++tally.added;
                    }
                }
            }
            tally.removed = remoteUpdates.size();
            tally.skipped = remoteTooOld.size() + untouched.size();
            return tally;
        } finally {
            // Runs even when syncSecret throws, so the count and categories still reflect the
            // items written before the failure.
            refreshItemCount();
        }
    }


    /** Like importItems(), but only checks each item instead of syncing it. */
    public ChangeTally previewImport(String importBuffer) {
        // Counts are computed the same way as in importItems, but there is no item-limit check, so
        // locked stays unset, and no refresh is made.
        List<SecretItem> items = CsvFormat.parse(importBuffer);
        // Collect all item IDs that may not have been replaced
        Set<Long> untouched = database.getAllIds();
        int itemsToImport = items.size();
        Set<Long> remoteUpdates = new HashSet<>();
        Set<Long> localUpdates = new HashSet<>();

        ChangeTally tally = new ChangeTally(itemsToImport);
        for (SecretItem item : items) {
            SyncResult result = database.checkSecret(item);
            if (result != null) {
                long itemId = result.getItemId();
                if (result.getStatus() == SyncResult.SyncStatus.UPDATED) {
                    remoteUpdates.add(itemId);
                    untouched.remove(itemId);
                } else if (result.getStatus() == SyncResult.SyncStatus.TARGET_IS_NEWER) {
                    localUpdates.add(itemId);
                    untouched.remove(itemId);
                } else if (result.getStatus() == SyncResult.SyncStatus.NEW) {
                    ++tally.added;
                }
            }
        }
        tally.removed = remoteUpdates.size();
        tally.skipped = localUpdates.size() + untouched.size();
        return tally;
    }

    public void refreshItemCount() {
        // Called after every kind of change so the count used by the item limit and the category
        // list stay current.
        itemCount = database.countSecrets();
        loadCategories();
    }

// -----------------------------------------------------------------------------------------
// Accessor methods
// -----------------------------------------------------------------------------------------

    /** Load the current category names, while ignoring all empty and whitespace only names. */
    public void loadCategories() {
        // The same list object is cleared and refilled, so lists obtained earlier from
        // getCategories show the new contents. If the query throws, the error is reported and the
        // list keeps its previous contents.
        try {
            List<CategoryCount> categoryCounts = database.getCategories();
            if (categories == null) {
                categories = new ArrayList<>();
            }
            categories.clear();
            // Filter the result list a bit
            for (CategoryCount category : categoryCounts) {
                // Null, empty and whitespace-only names such as " " are skipped; the other names
                // are added as stored, without trimming.
                if (category.getName() != null && category.getName().trim().length() > 0) {
                    categories.add(category.getName());
                }
            }
        } catch (Exception e) {
            reportError("Database access to select secret categories failed.", e);
        }
    }

    public void reportError(String message, Throwable throwable) {
        // Passes this application as the context to ErrorHandler.
        ErrorHandler.report(this, message, throwable);
    }

    public void exitApp(Activity activity) {

        // The clipboard is cleared only when an exit was marked pending, and the flag is reset so
        // it happens once.
        if (exitPending) {
            ClipboardHelper.clearClipboard(this);
            exitPending = false;
        }
        if (activity != null) {
            activity.finish();
        }
        // Finishes every registered activity that is not already finishing, including the one
        // passed in.
        for (Activity other : activities.values()) {
            if (other != null && !other.isFinishing()) {
                other.finish();
            }
        }
        activities.clear();

        // do a hard exit without asking the other threads
        if (forceExit || activity instanceof MasterKeyInput) {
            try {
                database.close();
            } catch (Exception e) {
                Log.w(LOG_TAG, "DB close failed on exit ", e);
            }
            Log.d(LOG_TAG, "### System.exit ");
            // lastError is cleared before it is thrown, so a stored error is thrown only once and
            // System.exit is not reached in that case.
            if (lastError != null) {
                Log.w(LOG_TAG, "Rethrowing fatal exception", lastError);
                Throwable rethrow = lastError;
                lastError = null;
                throw new RuntimeException(rethrow);
            } else {
                System.exit(0);
            }
        }
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getItemCount() {
        return itemCount;
    }

    /** Return the index of the matching category, or -1. */
    public int indexOfCategory(String category) {
        // Requires that loadCategories has already run: with a non-null category and a null list
        // this throws a NullPointerException. A null category returns -1.
        if (category != null) {
            for (int n = 0; n < categories.size(); ++n) {
                if (category.equals(categories.get(n))) {
                    return n;
                }
            }
        }
        return -1;
    }

    public List<String> getCategories() {
        // This is the live list that loadCategories refills, not a copy.
        return categories;
    }

    public int getMultiFontResource() {
        // Falls back to medium mono when the field holds -1.
        return multiFontResource == -1 ? R.style.Text_medium_mono : multiFontResource;
    }

    public int getEditorFontResource() {
        return editorFontResource == -1 ? R.style.Text_medium_mono : editorFontResource;
    }

    /** Find a writable directory for backup activities. */
    public String getBackupDirectory() {

        // Try the memory cache
        if (backupDirectory != null) {
            if (backupDirectory.isDirectory() && backupDirectory.canWrite()) {
                return backupDirectory.getAbsolutePath();
            }
        }
        // Try the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("preference_backup_path")) {
            String dirPath = prefs.getString("preference_backup_path", null);
            if (dirPath != null) {
                File preferredDir = new File(dirPath);
                if (preferredDir.isDirectory() && preferredDir.canWrite()) {
                    backupDirectory = preferredDir;
                    return preferredDir.getAbsolutePath();
                }
            }
        }

        // Try the external file dir (but ignore the location on emulated internal storage)
        try {
            for (File external : getExternalFilesDirs(null)) {
                // Paths containing "/emulated/" are skipped, so this loop considers only other
                // external volumes.
                if (external != null && !external.getAbsolutePath().contains("/emulated/")) {
                    if (!external.isDirectory()) {
                        external.mkdirs();
                    }
                    if (external.isDirectory() && external.canWrite()) {
                        try {
                            // Maps the app's files directory to a "secretsafe" folder at the root
                            // of the volume. Example: "/storage/sdcard1/Android/data/x/files"
                            // becomes "/storage/sdcard1/secretsafe". If that folder cannot be made
                            // writable, the files directory itself is used.
                            File secretsafeDir = new File(external.getAbsolutePath().replaceFirst("/Android/data/.*", "/secretsafe"));
                            if (!secretsafeDir.isDirectory()) {
                                secretsafeDir.mkdirs();
                            }
                            if (secretsafeDir.isDirectory() && secretsafeDir.canWrite()) {
                                backupDirectory = secretsafeDir;
                                return secretsafeDir.getAbsolutePath();
                            }
                        } catch (Exception e) {
                            Log.w(LOG_TAG, e);
                        }
                        backupDirectory = external;
                        return external.getAbsolutePath();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

        // Try the app's external files directory
        try {
            File docs = getExternalFilesDir(null);
            if (docs != null) {
                if (!docs.isDirectory()) {
                    docs.mkdirs();
                }
                if (docs.isDirectory() && docs.canWrite()) {
                    backupDirectory = docs;
                    return docs.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

        // Try the "documents" public directory
        try {
            File documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (!documentsDirectory.isDirectory()) {
                documentsDirectory.mkdirs();
            }
            if (documentsDirectory.isDirectory() && documentsDirectory.canWrite()) {
                backupDirectory = documentsDirectory;
                return documentsDirectory.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

        // Try the "downloads" public directory
        try {
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsDirectory.isDirectory()) {
                downloadsDirectory.mkdirs();
            }
            if (downloadsDirectory.isDirectory() && downloadsDirectory.canWrite()) {
                backupDirectory = downloadsDirectory;
                return downloadsDirectory.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

        // Use the external storage directory
        try {
            File esd = Environment.getExternalStorageDirectory();
            if (esd != null && esd.isDirectory() && esd.canWrite()) {
                backupDirectory = esd;
                return esd.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

        // last but not least ...
        File rootDirectory = Environment.getRootDirectory();
        if (rootDirectory != null && rootDirectory.isDirectory()) {
            return rootDirectory.getAbsolutePath();
        }
        return "/";
    }

    /**
     * Returns a status code: 8 when the database cannot be read, 1 for a new store (version -1), 4
     * when the upgrade fails, and 0 otherwise. Because Throwable is caught, errors are stored as
     * well, and exitApp rethrows them.
     */
    public int checkDatabaseVersion() {

        int version;
        Log.d(LOG_TAG, "initialDatabaseCheck");
        try {
            version = database.getDataModelVersion();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Accessing the database failed!", e);
            setLastError(e);
            return 8;
        }
        Log.d(LOG_TAG, "initialDatabaseCheck version=" + version);

        if (version == -1) {
            // Initial invocation
            return 1;
        }

        if (version < SecretDatabase.LATEST_VERSION) {
            try {
                database.upgradeDataModel(version);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Data model migration failed.", e);
                setLastError(e);
                return 4;
            }
        }
        return 0;
    }

    public boolean isBelowItemLimit() {
        // At 99,998 stored items one more creation is still allowed, at 99,999 it is refused. Like
        // hasRoomFor, this keeps the total below 100,000.
        return hasRoomFor(1);
    }

}
