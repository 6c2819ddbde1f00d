/*
 * Robolectric tests that drive the secret list as a user would, creating, showing, editing,
 * duplicating and deleting each kind of secret, and exercising the password generator, contact
 * field rows and diary dates. Each test starts from a fresh first start held in list, and the
 * private helpers all work through that field. An editor or viewer is reached by picking up the
 * intent the list last started, so each insert, tap or context menu must be followed by
 * TestApp.next before anything else starts an activity. Because the list only queries when it
 * comes back to the foreground, reload must run after any change before rows are looked up.
 */
package com.dalletra.secretsafefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import app.support.ContactData;
import app.support.DiaryData;
import support.CsvFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 4: each kind of secret is created, viewed, edited and deleted from the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecretTypesTest {

    // SecretList's menu ids
    private static final int EDIT = 2, DUPLICATE = 3, DELETE = 4, INSERT = 6;

    /**
     * Mixes a comma, double quotes, a literal backslash-n, a real newline, an umlaut, a euro sign
     * and an emoji outside the basic plane, so every field it fills must survive storage, CSV
     * import and display unchanged.
     */
    private static final String HARD = "a,\"b\"\\n\nÜ€😀";

    private SecretList list;

    @Before
    public void start() {
        // Each test gets the list as it stands right after a fresh install and first login with
        // TestApp.KEY.
        list = TestApp.firstStart();
    }

    @Test
    public void eachTypeIsCreatedFromTheMenuAndListedWithItsIcon() {
        // The first argument is the position in the insert dialog's type chooser, and the trailing
        // arguments alternate between a field id and the text typed into it.
        create(0, Editor_up.class, "Mail", R.id.control_editDialog_user, "me" + HARD,
                R.id.control_editDialog_password, "pw", R.id.control_editDialog_url, "u");
        create(1, Editor_pin.class, "Card", R.id.control_editDialog_pin, "1234",
                R.id.control_editDialog_puk, "5678", R.id.control_editDialog_info, HARD);
        create(2, Editor_note.class, "Memo", R.id.control_editDialog_note, HARD);
        create(3, Editor_link.class, "Site", R.id.control_editDialog_link, "https://example.org/");
        Editor_contact contact = insert(4, Editor_contact.class);
        text(contact, R.id.control_editDialog_title, "Ann");
        save(contact);
        // Icons are listed in the same order as titles, so index i pairs a row with its expected
        // drawable.
        int[] icons = {R.drawable.ic_list_secret_up, R.drawable.ic_list_secret_pin, R.drawable.ic_list_secret_note,
            R.drawable.ic_list_secret_link, R.drawable.ic_list_secret_contact};
        String[] titles = {"Mail", "Card", "Memo", "Site", "Ann"};
        for (int i = 0; i < titles.length; i++) {
            ImageView icon = row(titles[i]).findViewById(R.id.list_icon);
            // sameAs compares pixels, which only carries meaning because the class runs with
            // native graphics; the cast requires the row icon to be a BitmapDrawable.
            assertTrue(titles[i], ((BitmapDrawable) icon.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(list.getResources(), icons[i])));
        }
    }

    @Test
    public void tappingAnItemShowsItsFields() {
        create(0, Editor_up.class, "Mail", R.id.control_editDialog_user, "me" + HARD,
                R.id.control_editDialog_password, "pw", R.id.control_editDialog_url, "u");
        Display_up up = tap("Mail", Display_up.class);
        assertEquals("me" + HARD, text(up, R.id.control_displayDialog_user));
        assertEquals("pw", text(up, R.id.control_displayDialog_password));
        // Clicking the password toggles it to a mask of the same length, so "pw" becomes "**".
        up.findViewById(R.id.control_displayDialog_password).performClick();
        assertEquals("**", text(up, R.id.control_displayDialog_password));
        up.findViewById(R.id.control_displayDialog_copyUser).performClick();
        ClipboardManager clip = up.getSystemService(ClipboardManager.class);
        assertEquals("me" + HARD, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Set after the viewer opened, so the viewer already on screen is unaffected; a timeout of
        // "0" makes the copy below be cleared by the delayed post that the six-second idle runs.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("preference_layout_hidePassword", true)
                .putString("preference_common_clipboardTimeout", "0").apply();
        up.findViewById(R.id.control_displayDialog_copyPassword).performClick();
        assertEquals("pw", clip.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // cleared 5 s after the timeout
        assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // With hidePassword now true, a freshly opened viewer starts masked.
        assertEquals("**", text(tap("Mail", Display_up.class), R.id.control_displayDialog_password));

        create(1, Editor_pin.class, "Card", R.id.control_editDialog_pin, "1234",
                R.id.control_editDialog_puk, "5678", R.id.control_editDialog_info, HARD);
        Display_pin pin = tap("Card", Display_pin.class);
        assertEquals(Arrays.asList("1234", "5678", HARD), Arrays.asList(text(pin, R.id.control_displayDialog_pin),
                text(pin, R.id.control_displayDialog_puk), text(pin, R.id.control_displayDialog_info)));
        create(2, Editor_note.class, "Memo", R.id.control_editDialog_note, HARD);
        assertEquals(HARD, text(tap("Memo", Display_note.class), R.id.control_displayDialog_note));

        create(3, Editor_link.class, "Site", R.id.control_editDialog_link, "https://example.org/");
        // A link opens no viewer of its own; tapping it makes the list start an ACTION_VIEW intent
        // for the stored address.
        click("Site");
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
    }

    @Test
    public void editKeepsTheChangesOfEachType() {
        // Rows line up with editors and with the chooser positions 0 to 3 used by insert.
        int[][] fields = {
            {R.id.control_editDialog_user, R.id.control_editDialog_password, R.id.control_editDialog_url},
            {R.id.control_editDialog_pin, R.id.control_editDialog_puk, R.id.control_editDialog_info},
            {R.id.control_editDialog_note}, {R.id.control_editDialog_link}};
        // Java forbids creating a generic array, so a raw Class array is assigned and the
        // unchecked warning is suppressed.
        @SuppressWarnings("unchecked")
        Class<? extends EditSecretActivity>[] editors = new Class[] {Editor_up.class, Editor_pin.class, Editor_note.class, Editor_link.class};
        for (int t = 0; t < editors.length; t++) {
            EditSecretActivity editor = insert(t, editors[t]);
            text(editor, R.id.control_editDialog_title, "T" + t);
            for (int f : fields[t]) {
                // Appending the resource id gives every field a distinct value, so two fields
                // saved into each other's slots would fail the check.
                text(editor, f, "old" + f);
            }
            save(editor);
            // The context menu's edit item opens the stored secret in its editor again, which
            // TestApp.next then builds.
            contextMenu("T" + t, EDIT);
            editor = TestApp.next(list, editors[t]);
            assertEquals("T" + t, text(editor, R.id.control_editDialog_title));
            for (int f : fields[t]) {
                assertEquals("old" + f, text(editor, f));
                text(editor, f, HARD + f);
            }
            save(editor);
            contextMenu("T" + t, EDIT);
            editor = TestApp.next(list, editors[t]);
            for (int f : fields[t]) {
                assertEquals(HARD + f, text(editor, f));
            }
        }
    }

    @Test
    public void deleteFromEditorAndList_duplicateOpensCopyInEditor() {
        create(2, Editor_note.class, "Memo", R.id.control_editDialog_note, HARD);
        contextMenu("Memo", DUPLICATE);
        Editor_note copy = TestApp.next(list, Editor_note.class);
        // A duplicate's title is the original title, a space, then the copyOf string.
        String copyTitle = "Memo " + list.getString(R.string.copyOf);
        assertEquals(copyTitle, text(copy, R.id.control_editDialog_title));
        assertEquals(HARD, text(copy, R.id.control_editDialog_note));

        // This editor menu item, confirmed with the positive button, deletes the copy and finishes
        // its editor.
        shadowOf(copy).clickMenuItem(Menu.FIRST + 3);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(copy.isFinishing());
        // The original is deleted from the list's context menu instead, so both delete paths are
        // covered.
        contextMenu("Memo", DELETE);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Without reload the list would still show the rows it queried before the deletions.
        reload();
        assertNull(find("Memo"));
        assertNull(find(copyTitle));
    }

    @Test
    public void passwordGeneratorUsesTheChosenModeAndCopies() {
        Editor_up editor = insert(0, Editor_up.class);
        editor.findViewById(R.id.control_editDialog_pwdGenButton).performClick();
        // Before a mode is chosen, the generator fills in 12 characters.
        assertEquals(12, text(editor, R.id.control_editDialog_password).length());
        editor.findViewById(R.id.control_editDialog_pwdSetButton).performClick();
        AlertDialog modes = (AlertDialog) TestApp.latestDialog();
        // The mode dialog offers four choices; choosing item 0 makes the next generated password
        // exactly eight digits.
        assertEquals(4, modes.getListView().getCount());
        shadowOf(modes).clickOnItem(0);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        editor.findViewById(R.id.control_editDialog_pwdGenButton).performClick();
        String password = text(editor, R.id.control_editDialog_password);
        assertTrue(password, password.matches("[0-9]{8}"));
        editor.findViewById(R.id.control_editDialog_clipboardButton).performClick();
        assertEquals(password, editor.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        // The chosen mode is stored as the integer 0; the default of -1 would show up if nothing
        // had been written.
        assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(editor)
                .getInt("preference_pwd_settings", -1));
    }

    @Test
    public void contactFieldsAreAddedRemovedAndShown() {
        Editor_contact editor = insert(4, Editor_contact.class);
        text(editor, R.id.control_editDialog_title, "Ann");
        ViewGroup rows = editor.findViewById(R.id.control_editDialog_layout);
        // Points at the last row the new contact editor already has, whose child 1 is the text
        // field that receives the e-mail address.
        int first = rows.getChildCount() - 1;
        ((TextView) ((ViewGroup) rows.getChildAt(first)).getChildAt(1)).setText("ann@example.org");
        // Each pick in the add spinner appends one row, so after mobile (3) and web (7) the last
        // index is first + 2.
        select(editor.findViewById(R.id.control_editDialog_contact_field_more), 3); // mobile
        select(editor.findViewById(R.id.control_editDialog_contact_field_more), 7); // web
        assertEquals(first + 3, rows.getChildCount());
        ((TextView) ((ViewGroup) rows.getChildAt(first + 1)).getChildAt(1)).setText("+49 123 456");
        Spinner web = (Spinner) ((ViewGroup) rows.getChildAt(first + 2)).getChildAt(0);
        // Choosing the last entry of a row's own spinner removes that row, bringing the count back
        // to first + 2.
        select(web, web.getCount() - 1);
        assertEquals(first + 2, rows.getChildCount());
        save(editor);
        // an import keeps only the fields whose ids it knows
        assertTrue(ContactData.contactColumns.containsAll(Arrays.asList(list.getResources().getStringArray(R.array.contact_field_ids))));

        ViewGroup shown = tap("Ann", Display_contact.class).findViewById(R.id.control_displayDialog_contact_linear);
        // The viewer lists only filled fields: the e-mail and the phone number, not the removed
        // web row.
        assertEquals(2, shown.getChildCount());
        assertEquals("ann@example.org", ((TextView) ((ViewGroup) shown.getChildAt(0)).getChildAt(1)).getText().toString());
        ViewGroup phone = (ViewGroup) shown.getChildAt(1);
        // A phone row's label group carries an ImageView next to the label.
        assertTrue(((ViewGroup) phone.getChildAt(0)).getChildAt(1) instanceof ImageView);
        assertEquals("+49 123 456", ((TextView) phone.getChildAt(1)).getText().toString());

        contextMenu("Ann", EDIT);
        rows = TestApp.next(list, Editor_contact.class).findViewById(R.id.control_editDialog_layout);
        assertEquals(first + 2, rows.getChildCount());
        ViewGroup mobile = (ViewGroup) rows.getChildAt(first + 1);
        // In the row's own spinner mobile sits at position 2, one less than its position in the
        // add spinner.
        assertEquals(2, ((Spinner) mobile.getChildAt(0)).getSelectedItemPosition());
        assertEquals("+49 123 456", ((TextView) mobile.getChildAt(1)).getText().toString());
    }

    @Test
    public void importedDiaryIsViewedEditedWithDatePickerAndDeleted() {
        Calendar date = Calendar.getInstance();
        date.set(2020, Calendar.MARCH, 14);
        SecretSafe app = (SecretSafe) list.getApplication();
        // A single CSV record built by CsvFormat, ended with a newline, is imported directly
        // instead of going through an editor.
        app.importItems(CsvFormat.format("diary", "Day", null, 1000L, new DiaryData(date, "dear " + HARD)) + "\n");
        reload();
        Display_diary view = tap("Day", Display_diary.class);
        assertEquals("dear " + HARD, text(view, R.id.control_displayDialog_diary_text));
        assertEquals(DiaryData.DATE_FORMAT.format(date.getTime()), text(view, R.id.control_displayDialog_diary_date));

        // Menu.FIRST in the diary viewer opens the editor, which the viewer itself starts.
        shadowOf(view).clickMenuItem(Menu.FIRST);
        Editor_diary editor = TestApp.next(view, Editor_diary.class);
        assertEquals("dear " + HARD, text(editor, R.id.control_editDialog_diary_text));
        editor.findViewById(R.id.control_editDialog_diary_dateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) TestApp.latestDialog();
        assertEquals(14, picker.getDatePicker().getDayOfMonth());
        picker.updateDate(2021, Calendar.JULY, 2);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Going back with a changed date brings up a dialog; its positive button saves, as the
        // date shown after reload proves.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The dialog is posted, and clickDialogButton needs it showing, so the looper runs first.
        TestApp.idle();
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        reload();

        // The same Calendar keeps its time of day, so the only change from the import is the date.
        date.set(2021, Calendar.JULY, 2);
        assertEquals(DiaryData.DATE_FORMAT.format(date.getTime()), text(tap("Day", Display_diary.class), R.id.control_displayDialog_diary_date));
        contextMenu("Day", EDIT);
        editor = TestApp.next(list, Editor_diary.class);
        // The same menu position deletes in the diary editor as in the note editor.
        shadowOf(editor).clickMenuItem(Menu.FIRST + 3);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        reload();
        assertNull(find("Day"));
    }

    @Test
    public void newDiaryEntryIsDatedSavedAndShown() {
        // Position 5 in the type chooser creates a diary entry, whose date button starts at
        // today's date.
        Editor_diary editor = insert(5, Editor_diary.class);
        Calendar date = Calendar.getInstance();
        assertEquals(DiaryData.DATE_FORMAT.format(date.getTime()), text(editor, R.id.control_editDialog_diary_dateButton));
        text(editor, R.id.control_editDialog_title, "Trip");
        editor.findViewById(R.id.control_editDialog_diary_dateButton).performClick();
        ((DatePickerDialog) TestApp.latestDialog()).updateDate(2022, Calendar.MAY, 1);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        date.set(2022, Calendar.MAY, 1);
        // Picking a date must leave the typed title in place.
        assertEquals("Trip", text(editor, R.id.control_editDialog_title));
        assertEquals(DiaryData.DATE_FORMAT.format(date.getTime()), text(editor, R.id.control_editDialog_diary_dateButton));
        text(editor, R.id.control_editDialog_diary_text, "dear " + HARD);
        save(editor);
        Display_diary view = tap("Trip", Display_diary.class);
        assertEquals(DiaryData.DATE_FORMAT.format(date.getTime()), text(view, R.id.control_displayDialog_diary_date));
        assertEquals("dear " + HARD, text(view, R.id.control_displayDialog_diary_text));
    }

    // ---- driving the app

    private <T extends EditSecretActivity> T insert(int which, Class<T> editor) {
        // clickMenuItem returns false when no handler takes the item, which would mean INSERT is
        // not on the list menu.
        assertTrue(shadowOf(list).clickMenuItem(INSERT));
        shadowOf((AlertDialog) TestApp.latestDialog()).clickOnItem(which);
        return TestApp.next(list, editor);
    }

    /**
     * idsAndTexts must hold id and text pairs; an odd length or a wrong type fails with an index
     * or cast exception.
     */
    private void create(int which, Class<? extends EditSecretActivity> type, String title, Object... idsAndTexts) {
        EditSecretActivity editor = insert(which, type);
        text(editor, R.id.control_editDialog_title, title);
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            text(editor, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
        }
        save(editor);
    }

    private void save(EditSecretActivity editor) {
        editor.findViewById(R.id.control_editDialog_saveButton).performClick();
        // A save that is refused leaves the editor open and fails here, before the list is
        // reloaded.
        assertTrue(editor.isFinishing());
        reload();
    }

    /** The list is stopped while another screen shows, and queries again when it comes back. */
    private void reload() {
        // The lifecycle calls run in the order the host would use when another screen covers the
        // list and then closes; idle then delivers the query results posted back to the main
        // looper.
        list.onPause();
        list.onStop();
        list.onStart();
        list.onResume();
        TestApp.idle();
    }

    private static void text(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The listener is also called directly, so the editor reacts now instead of depending on when
     * the spinner would report the change; position doubles as the row id.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /**
     * Returns a boxed position so an absent title is null; row and click unbox it and throw if the
     * title is missing.
     */
    private Integer find(String title) {
        int position = SecretListTest.titles(list).indexOf(title);
        return position < 0 ? null : position;
    }

    private View row(String title) {
        // Builds a fresh row view through the adapter rather than using a child of the list view.
        return list.getListAdapter().getView(find(title), null, list.getListView());
    }

    private void click(String title) {
        int position = find(title);
        // Passes the same position and adapter id the list view would pass for a real tap.
        list.getListView().performItemClick(row(title), position, list.getListAdapter().getItemId(position));
    }

    private <T extends Activity> T tap(String title, Class<T> viewer) {
        click(title);
        return TestApp.next(list, viewer);
    }

    private void contextMenu(String title, int itemId) {
        // The helper in SecretListTest returns false when the context menu does not handle the
        // item; idle lets any dialog or started activity settle.
        assertTrue(SecretListTest.select(list, itemId, find(title)));
        TestApp.idle();
    }
}
