/*
 * Exercises the list screen: sort order and row style, the filter dialog, category rows, context
 * and options menus, session timeout, screen-off exit and the exit item. The static helpers are
 * package-visible and are used by FilterTest and MasterKeyTest as well. Preferences are written
 * before TestApp.firstStart so that the list reads them when it is built. Options items are
 * clicked by numeric id: 6 shows a dialog of item types, 7 to 10 open other screens and 11 exits.
 */
package com.dalletra.secretsafefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import app.support.NoteData;
import app.ui.ScreenOffReceiver;
import app.ui.SessionTimeout;

/** The list screen's jobs, each from the launcher: list, filter, categories, menus, timeout and exit. */
@RunWith(RobolectricTestRunner.class)
public class SecretListTest {

    static SecretSafe app() {
        // The Robolectric application cast to the app's own class, giving access to its database
        // and item methods.
        return (SecretSafe) RuntimeEnvironment.getApplication();
    }

    static void pref(String key, Object value) {
        // Booleans are stored as booleans and every other value is cast to String. commit() writes
        // at once, so the next screen reads the new value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    static List<String> titles(SecretList list) {
        ListAdapter adapter = list.getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getItem moves the adapter's cursor to row i, and column 1 holds the title or
            // category name.
            titles.add(((Cursor) adapter.getItem(i)).getString(1));
        }
        return titles;
    }

    static void waitRows(SecretList list, int rows) {
        // Filter and category changes reload the list later, so this waits until the adapter
        // reaches the expected count.
        TestApp.idleUntil(() -> list.getListAdapter().getCount() == rows);
    }

    static String text(int resId, Object... args) {
        // Fills the resource's format string with String.format.
        return String.format(app().getString(resId), args);
    }

    static AlertDialog filter(SecretList list, String title, boolean... types) {
        list.findViewById(R.id.secretlist_filter).performClick();
        // Opens the dialog through the filter button and sets the title. Boxes are set in the
        // order up, pin, note, and boxes not given keep their state. No dialog button is pressed
        // here.
        AlertDialog dialog = (AlertDialog) TestApp.latestDialog();
        ((EditText) dialog.findViewById(R.id.filter_text_title)).setText(title);
        int[] boxes = {R.id.filter_type_up, R.id.filter_type_pin, R.id.filter_type_note};
        for (int i = 0; i < types.length; i++) {
            ((CheckBox) dialog.findViewById(boxes[i])).setChecked(types[i]);
        }
        return dialog;
    }

    static boolean select(SecretList list, int itemId, int position) {
        // Builds menu info with no row view, the position and the adapter's id for that row. The
        // overridden getMenuInfo hands it to onContextItemSelected, as a real long press would.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
                list.getListAdapter().getItemId(position));
        return list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    static <T extends Activity> T open(SecretList list, int menuItem, Class<T> screen) {
        // Clicks the options item and returns the screen it starts, as built by TestApp.next.
        shadowOf(list).clickMenuItem(menuItem);
        return TestApp.next(list, screen);
    }

    static String startedClass(Activity from) {
        // Takes the next started intent from the activity's queue and returns its target class
        // name.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listIsSortedStyledAndCounted() {
        // The sort preference holds ORDER BY text, here titles descending without regard to case.
        pref("preference_layout_sortOrder", "title COLLATE NOCASE DESC");
        pref("preference_layout_listStyle", "twolines_withdate");
        SecretList list = TestApp.firstStart();

        List<String> expected = new ArrayList<>(Arrays.asList(app().getString(R.string.sample_note_title),
                app().getString(R.string.sample_up_title), app().getString(R.string.sample_pin_title)));
        // Sorting the sample titles the same way gives the order the list must show.
        expected.sort(String.CASE_INSENSITIVE_ORDER.reversed());
        assertEquals(expected, titles(list));
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals(expected.get(0), ((TextView) row.findViewById(R.id.list_text1)).getText().toString());
        // The second line includes the date formatted with dateLong, and the samples were created
        // today.
        assertTrue(((TextView) row.findViewById(R.id.list_text2)).getText().toString()
                .contains(SecretSafe.dateLong.format(System.currentTimeMillis())));
        assertNotNull(((ImageView) row.findViewById(R.id.list_icon)).getDrawable());
        // Without a filter the subtitle shows the plain count of three items.
        assertEquals(text(R.string.title2_secret_list_plain, 3), list.getActionBar().getSubtitle().toString());
    }

    @Test
    public void oneLineStyleWithDateShowsTheDate() {
        pref("preference_layout_listStyle", "oneline_withdate");
        SecretList list = TestApp.firstStart();
        View row = list.getListAdapter().getView(0, null, list.getListView());
        // The one-line style with date still writes the date into list_text2.
        assertTrue(((TextView) row.findViewById(R.id.list_text2)).getText().toString()
                .contains(SecretSafe.dateLong.format(System.currentTimeMillis())));
    }

    @Test
    public void filterDialogNarrowsAndFilterOffClears() {
        SecretList list = TestApp.firstStart();
        ImageButton button = list.findViewById(R.id.secretlist_filter);

        // With only the up box checked, just the up sample remains.
        filter(list, "", true, false, false);
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitRows(list, 1);
        assertEquals(Collections.singletonList(app().getString(R.string.sample_up_title)), titles(list));
        assertEquals(text(R.string.title2_secret_list_filtered, 1), list.getActionBar().getSubtitle().toString());
        // The filter button shows the active icon while a filter is set.
        assertEquals(R.drawable.search32active, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The search key opens the same filter dialog, and a title that matches nothing empties
        // the list.
        list.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        ((EditText) TestApp.latestDialog().findViewById(R.id.filter_text_title)).setText("no such title");
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitRows(list, 0);

        filter(list, "");
        // The neutral button turns the filter off, bringing back all three rows and the normal
        // icon.
        TestApp.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        waitRows(list, 3);
        assertEquals(R.drawable.search32, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void categoriesGroupOpenAndRename() {
        pref("preference_layout_useCategories", true);
        TestApp.firstStart();
        app().createItem("Alpha1", "Work", new NoteData("a"));
        app().createItem("Alpha2", "Work", new NoteData("b"));
        SecretList list = TestApp.login(TestApp.KEY);

        // Four rows: the Work category and the three uncategorised samples. The subtitle counts
        // all five items.
        assertEquals(4, list.getListAdapter().getCount());
        assertEquals("Work", titles(list).get(0));
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals(text(R.string.category_2lines, "Work"), ((TextView) row.findViewById(R.id.list_text1)).getText().toString());
        assertEquals(text(R.string.title2_secret_list_plain, 5), list.getActionBar().getSubtitle().toString());

        // Clicking the category row, whose id is -1, lists only its two items and puts the
        // category in the title.
        list.getListView().performItemClick(row, 0, -1);
        waitRows(list, 2);
        assertEquals(Arrays.asList("Alpha1", "Alpha2"), titles(list));
        assertEquals(text(R.string.title1_secret_list_of_category, "Work"), list.getTitle().toString());
        // The back key is consumed inside a category and returns to the four top-level rows.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitRows(list, 4);

        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(row, 0, -1));
        // A category row's context menu has a single entry, and choosing it opens a name dialog.
        assertEquals(1, menu.size());
        assertTrue(select(list, menu.getItem(0).getItemId(), 0));
        EditText name = (EditText) shadowOf((AlertDialog) TestApp.latestDialog()).getView();
        // The entered name " Job\n" is stored as "Job", without the spaces and the line break.
        name.setText(" Job\n");
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.idleUntil(() -> "Job".equals(titles(list).get(0)));
        // After the rename, "Job" is the only category left, and it sorts first in the list.
        assertEquals(Collections.singletonList("Job"), app().getCategories());
        assertTrue(select(list, menu.getItem(0).getItemId(), 0));
        // Reopening the dialog shows the current name. The negative button closes it without a
        // change.
        assertEquals("Job", ((EditText) shadowOf((AlertDialog) TestApp.latestDialog()).getView()).getText().toString());
        TestApp.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        shadowOf(list).clickMenuItem(6);
        // Options item 6 shows a list of item types, and the third entry opens the note editor,
        // which suggests "Job" as a category.
        shadowOf((AlertDialog) TestApp.latestDialog()).clickOnItem(2);
        Editor_note editor = TestApp.next(list, Editor_note.class);
        AutoCompleteTextView category = editor.findViewById(R.id.control_editDialog_category);
        assertEquals("Job", category.getAdapter().getItem(0));

        // Closed with the back key, the rename dialog is built anew for the next category.
        assertTrue(select(list, menu.getItem(0).getItemId(), 0));
        TestApp.latestDialog().cancel();
        TestApp.idle();
        app().createItem("Beta", "Home", new NoteData("c"));
        // Taking the list through pause, stop, start and resume reloads it, so the new Home
        // category appears and sorts first among five rows.
        list.onPause();
        list.onStop();
        list.onStart();
        list.onResume();
        waitRows(list, 5);
        assertTrue(select(list, menu.getItem(0).getItemId(), 0));
        // The rebuilt dialog shows "Home", not the earlier "Job".
        assertEquals("Home", ((EditText) shadowOf((AlertDialog) TestApp.latestDialog()).getView()).getText().toString());
    }

    @Test
    public void contextAndOptionsMenus() {
        SecretList list = TestApp.firstStart();
        String upTitle = app().getString(R.string.sample_up_title);
        int up = titles(list).indexOf(upTitle);

        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, up, list.getListAdapter().getItemId(up)));
        assertEquals(upTitle, menu.getHeaderTitle().toString());
        // An item row's menu has four entries headed by the item's title, and the third is enabled
        // for the up sample.
        assertEquals(4, menu.size());
        assertTrue(menu.getItem(2).isEnabled());

        assertTrue(select(list, menu.getItem(0).getItemId(), up));
        // The first entry opens the display screen and the second the editor.
        assertEquals(Display_up.class.getName(), startedClass(list));
        assertTrue(select(list, menu.getItem(1).getItemId(), up));
        assertEquals(Editor_up.class.getName(), startedClass(list));
        assertTrue(select(list, menu.getItem(2).getItemId(), up));
        assertEquals(Editor_up.class.getName(), startedClass(list));
        // After the third entry, which also opens the up editor, there are four items, one more
        // than the samples.
        assertEquals(4, app().getItemCount());

        // A delete dialog closed with the back key is built anew for the next entry.
        assertTrue(select(list, menu.getItem(3).getItemId(), titles(list).indexOf(app().getString(R.string.sample_pin_title))));
        TestApp.latestDialog().cancel();
        TestApp.idle();
        assertTrue(select(list, menu.getItem(3).getItemId(), up));
        // The delete dialog names the entry now chosen, and confirming it removes that entry from
        // the list.
        assertTrue(shadowOf((AlertDialog) TestApp.latestDialog()).getMessage().toString().contains(upTitle));
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitRows(list, 3);
        assertFalse(titles(list).contains(upTitle));

        RoboMenu options = new RoboMenu(list);
        list.onCreateOptionsMenu(options);
        // Six options in all. Ids 7 to 10 open import/export, preferences, key change and help, in
        // that order.
        assertEquals(6, options.size());
        Class<?>[] screens = {ImportExport.class, PreferencesScreen.class, MasterKeyChange.class, HelpWindow.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).clickMenuItem(7 + i);
            assertEquals(screens[i].getName(), startedClass(list));
        }
        shadowOf(list).clickMenuItem(6);
        // Item 6 shows a dialog instead of starting a screen.
        assertTrue(TestApp.latestDialog().isShowing());
    }

    @Test
    public void sessionTimeoutReturnsToMasterKeyInput() {
        SecretList list = TestApp.firstStart();
        HelpWindow help = open(list, 10, HelpWindow.class);
        // Moves the last action back by 121,500 ms, so the list's next resume finds the session
        // expired.
        SessionTimeout.setLastActionTime(System.currentTimeMillis() - 121_500);
        list.onResume();
        assertTrue(list.isFinishing());
        // The expired list finishes and starts the master key screen. Help finishes too when it
        // next starts.
        assertEquals(MasterKeyInput.class.getName(), startedClass(list));
        help.onStart();
        assertTrue(help.isFinishing());
    }

    @Test
    public void screenOffExitsWhenSet() {
        // Clears ScreenOffReceiver's static instance field before the list is built in this test.
        ReflectionHelpers.setStaticField(ScreenOffReceiver.class, "instance", null);
        pref("preference_common_exitOnScreenOff", false);
        SecretList list = TestApp.firstStart();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestApp.idle();
        // With the preference off, a screen-off broadcast leaves the list open.
        assertFalse(list.isFinishing());

        // Changed after the list exists, so the preference must be read when the broadcast
        // arrives.
        pref("preference_common_exitOnScreenOff", true);
        assertTrue(TestApp.exits(() -> {
            app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            TestApp.idle();
        }));
        assertTrue(list.isFinishing());
    }

    @Test
    public void exitFinishesEveryScreenAndClearsClipboard() {
        SecretList list = TestApp.firstStart();
        // Context item id 1 opens the display screen for the up sample, and its copy button puts
        // the password on the clipboard.
        assertTrue(select(list, 1, titles(list).indexOf(app().getString(R.string.sample_up_title))));
        Display_up display = TestApp.next(list, Display_up.class);
        display.findViewById(R.id.control_displayDialog_copyPassword).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(app().getString(R.string.sample_up_password), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        HelpWindow help = open(list, 10, HelpWindow.class);

        // Options item 11 ends the app, finishing the list, display and help screens and replacing
        // the clipboard text with an empty string.
        assertTrue(TestApp.exits(() -> shadowOf(list).clickMenuItem(11)));
        assertTrue(list.isFinishing() && display.isFinishing() && help.isFinishing());
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
