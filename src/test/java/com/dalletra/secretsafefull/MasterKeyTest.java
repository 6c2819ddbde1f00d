/*
 * Drives the launch screen, the key-change screen and the database to check what the master key
 * controls: first setup, the count of wrong keys, the decoy database, migration, re-encryption and
 * keeping the key across a rebuilt activity. Results are read straight from SQLite. meta() reads a
 * metadata value, and itemsUnder() decrypts each row with a key derived from the master key and
 * the row's _id. The TestApp helpers (launch, enterKey, login, next, clickDialogButton, exits)
 * move the app from screen to screen.
 */
package com.dalletra.secretsafefull;

import static com.dalletra.secretsafefull.SecretListTest.app;
import static com.dalletra.secretsafefull.SecretListTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.crypto.CryptoProvider;
import app.crypto.CryptoUtil;
import app.secrets.SecretDatabase;
import app.support.EncodedBytes;
import app.support.NoteData;

/**
 * Master key jobs from the launcher: first start, login and the attempt limit, the decoy password,
 * the key change and the key surviving a recreated activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterKeyTest {

    /**
     * A second valid key, used as the new master key in the key-change test.
     */
    private static final String NEW_KEY = "other-key-2";

    /**
     * Returns the metadata value for the key, or null when no row has it. The cursor is closed by
     * try-with-resources.
     */
    private static String meta(String key) {
        try (Cursor c = app().database.getReadableDatabase()
                .rawQuery("SELECT value FROM metadata WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Each stored item decrypted under the given key, as "type:plain text". */
    private static List<String> itemsUnder(String key) {
        // Ordered by _id, so the samples come back in creation order. Each row is decrypted with
        // the key that master.deriveKey gives for that row's id.
        EncodedBytes master = new EncodedBytes(key);
        List<String> items = new ArrayList<>();
        try (Cursor c = app().database.getReadableDatabase()
                .rawQuery("SELECT _id, type, encoded_secret FROM secretitems ORDER BY _id", null)) {
            while (c.moveToNext()) {
                items.add(c.getString(1) + ":" + CryptoUtil.decrypt(master.deriveKey(c.getLong(0)), c.getBlob(2)));
            }
        }
        return items;
    }

    @Test
    public void firstStartCreatesDatabaseWithSamples() {
        MasterKeyInput input = TestApp.launch();
        // A version of -1 means no database has been set up yet.
        assertEquals(-1, app().database.getDataModelVersion());
        EditText key = input.findViewById(R.id.control_masterkey_key);
        // The show control switches the key field to visible password input, and a second click
        // switches it back to password input.
        input.findViewById(R.id.control_masterkey_show).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, key.getInputType());
        input.findViewById(R.id.control_masterkey_show).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, key.getInputType());
        // Closes the dialog shown at launch before a key can be entered.
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A five-character key is refused with a toast and nothing is created, since the version
        // stays -1.
        TestApp.enterKey(input, "12345");
        assertEquals(app().getString(R.string.alert_masterkey_to_short), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, app().database.getDataModelVersion());

        TestApp.enterKey(input, TestApp.KEY);
        assertEquals(text(R.string.alert_init_ok_text, TestApp.KEY, 7),
            shadowOf((AlertDialog) TestApp.latestDialog()).getMessage().toString());
        // Two positive clicks close the two dialogs that come before the list opens.
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        SecretList list = TestApp.next(input, SecretList.class);

        assertEquals(3, list.getListAdapter().getCount());
        // Setup writes the latest data version and stores both c_new3 and r_new3 values.
        assertEquals(String.valueOf(SecretDatabase.LATEST_VERSION), meta("version"));
        assertNotNull(meta("c_new3"));
        assertNotNull(meta("r_new3"));
        // The three samples decrypt under the entered key in the order note, up, pin, each
        // containing its sample string.
        List<String> items = itemsUnder(TestApp.KEY);
        assertEquals(3, items.size());
        assertTrue(items.get(0).startsWith("note:") && items.get(0).contains(app().getString(R.string.sample_note_note)));
        assertTrue(items.get(1).startsWith("up:") && items.get(1).contains(app().getString(R.string.sample_up_password)));
        assertTrue(items.get(2).startsWith("pin:") && items.get(2).contains(app().getString(R.string.sample_pin_puk)));
    }

    @Test
    public void loginCountsWrongKeysAndWipesAtTheLimit() {
        TestApp.firstStart();
        MasterKeyInput input = TestApp.launch();
        TestApp.enterKey(input, "wrong-key");
        // The first wrong key reports, formatted with 6, the attempts that remain.
        assertEquals(text(R.string.alert_masterkey_was_wrong_more, 6), ShadowToast.getTextOfLatestToast());
        TestApp.enterKey(input, TestApp.KEY);
        // A correct key after a failure reports that failure.
        assertEquals(app().getString(R.string.alert_masterkey_previous_failure1), ShadowToast.getTextOfLatestToast());
        TestApp.next(input, SecretList.class);

        MasterKeyInput again = TestApp.launch();
        // On a fresh launch six wrong keys bring the final warning and a seventh brings the limit
        // dialog. The count therefore restarted after the successful login.
        for (int n = 1; n <= 6; n++) {
            TestApp.enterKey(again, "wrong-key");
        }
        assertEquals(app().getString(R.string.alert_masterkey_was_wrong_final), ShadowToast.getTextOfLatestToast());
        TestApp.enterKey(again, "wrong-key");
        assertEquals(app().getString(R.string.alert_limit_reached_title),
            shadowOf((AlertDialog) TestApp.latestDialog()).getTitle().toString());
        // The neutral button ends the app, and the database is reset to version -1.
        assertTrue(TestApp.exits(() -> TestApp.clickDialogButton(AlertDialog.BUTTON_NEUTRAL)));
        assertEquals(-1, app().database.getDataModelVersion());
    }

    @Test
    public void decoyPasswordOpensTheSeparateEmptyDatabase() {
        TestApp.firstStart();
        // Stores the decoy password so that a login with it opens the separate database.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
            .putString("preference_fake_password", "decoy-pass").commit();
        SecretList list = TestApp.login("decoy-pass");
        assertTrue(app().fakePasswordUsed);
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals(0, app().getItemCount());
        // The decoy data sits in its own database file, and the subtitle shows its item count of
        // zero in brackets.
        assertTrue(app().getDatabasePath("vendor_secretf.db").exists());
        assertTrue(list.getActionBar().getSubtitle().toString().contains("[0]"));

        // Older decoy data is migrated at a login with the skip prefix, under the key without it.
        app().createItem("Mine", null, new NoteData("decoy note"));
        SQLiteDatabase db = app().database.getWritableDatabase();
        // Renames the stored values back to c_new and r_new so the decoy database looks like older
        // data.
        db.execSQL("UPDATE metadata SET key=? WHERE key=?", new Object[]{"c_new", "c_new3"});
        db.execSQL("UPDATE metadata SET key=? WHERE key=?", new Object[]{"r_new", "r_new3"});
        TestApp.login("SkIp__decoy-pass");
        assertTrue(itemsUnder("decoy-pass").get(0).contains("decoy note"));
        TestApp.login("decoy-pass");
        // After migration a plain decoy login passes checkMigration with a non-negative result.
        assertTrue(app().database.checkMigration() >= 0);
    }

    @Test
    public void migratedFileCheckedAfterAnOldOneReadsItsVersion() {
        TestApp.firstStart();
        // Opens the decoy database (true) and sets it up with a new secret pair, so both files
        // exist.
        SecretDatabase decoy = SecretDatabase.openDatabase(app(), true);
        decoy.initDatabase(CryptoProvider.createSecretPair(), null);
        // substr(key,1,5) cuts "c_new3" to "c_new" and "r_new3" to "r_new", making the main file
        // look old.
        app().database.getWritableDatabase()
            .execSQL("UPDATE metadata SET key=substr(key,1,5) WHERE key IN ('c_new3','r_new3')");
        // Checking the old main file sets the static dataVersion to 2. Checking the decoy
        // afterwards must set it to TARGET_VERSION, not keep the value from the first file.
        assertEquals(0, app().database.checkMigration());
        assertEquals(2, SecretDatabase.dataVersion);
        assertEquals(0, decoy.checkMigration());
        assertEquals(SecretDatabase.TARGET_VERSION, SecretDatabase.dataVersion);
    }

    @Test
    public void changedMasterKeyReEncryptsEveryItem() {
        SecretList list = TestApp.firstStart();
        List<String> before = itemsUnder(TestApp.KEY);
        // Options item 9 opens the key-change screen.
        shadowOf(list).clickMenuItem(9);
        MasterKeyChange change = TestApp.next(list, MasterKeyChange.class);
        // The current key has to be confirmed first, and the toast confirms it.
        TestApp.enterKey(change, TestApp.KEY);
        assertEquals(app().getString(R.string.alert_masterchange_was_correct), ShadowToast.getTextOfLatestToast());
        TestApp.enterKey(change, NEW_KEY);
        // The result dialog is formatted with the count of three re-encrypted items and the new
        // key.
        assertEquals(text(R.string.alert_reencrypt_ok_text, 3, NEW_KEY),
            shadowOf((AlertDialog) TestApp.latestDialog()).getMessage().toString());
        TestApp.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(change.isFinishing());

        // Under the new key, every item decrypts to the same type and text it had under the old
        // key.
        assertEquals(before, itemsUnder(NEW_KEY));
        MasterKeyInput input = TestApp.launch();
        TestApp.enterKey(input, TestApp.KEY);
        // The old key now counts as a wrong attempt.
        assertEquals(text(R.string.alert_masterkey_was_wrong_more, 6), ShadowToast.getTextOfLatestToast());
        TestApp.enterKey(input, NEW_KEY);
        TestApp.next(input, SecretList.class);
    }

    @Test
    public void masterKeySurvivesRecreatedList() {
        TestApp.firstStart();
        // A copy of the key bytes held in memory, compared after the rebuild.
        byte[] key = SecretSafe.getMasterKey().getData();
        ActivityController<SecretList> first = Robolectric.buildActivity(SecretList.class).setup();
        Bundle state = new Bundle();
        // The list's instance state is saved before the activity is destroyed, and is later used
        // to rebuild it.
        first.saveInstanceState(state).pause().stop().destroy();

        // A wrong login clears the key held in memory, as a new process would not have it.
        TestApp.enterKey(TestApp.launch(), "wrong-key");
        assertTrue(SecretSafe.isMasterKeyMissing());

        // Rebuilt from the saved Bundle, the list restores the key bytes, stays open, starts no
        // other screen and shows the three samples.
        SecretList again = Robolectric.buildActivity(SecretList.class).setup(state).get();
        assertArrayEquals(key, SecretSafe.getMasterKey().getData());
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(3, again.getListAdapter().getCount());
    }
}
