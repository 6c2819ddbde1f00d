/*
 * Checks that the title and type filter picks the right rows and that the decrypted-text search
 * groups its matches by category. Each test starts from TestApp.firstStart(), adds items with
 * createItem, and then either reads app().queryItems directly or drives the list screen. The rows
 * helper copies the chosen columns and closes the cursor, so a cursor passed to it cannot be read
 * afterwards.
 */
package com.dalletra.secretsafefull;

import static com.dalletra.secretsafefull.SecretListTest.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.secrets.SecretItem;
import app.support.NoteData;
import app.support.PinData;
import filter.FilterState;

/** FilterState's WHERE text and FilterCursor against the app's own database after the first start. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Reads from the cursor's current position to its end. Integer columns become Long and all
     * others are read with getString, which is why the expected lists use values such as -1L and
     * not -1.
     */
    private static List<List<Object>> rows(Cursor cursor, int... columns) {
        List<List<Object>> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            List<Object> row = new ArrayList<>();
            for (int column : columns) {
                row.add(cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(column) : cursor.getString(column));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    private static List<List<Object>> titles(FilterState filter) {
        // Runs the filter's WHERE text with a null second argument and false as the third, then
        // keeps column 1, the title, of each row.
        return rows(app().queryItems(filter.getQuery(), null, false), 1);
    }

    @Test
    public void queryQuotesTheTitleAndLeavesOutUncheckedTypes() {
        TestApp.firstStart();
        app().createItem("Ted's dog", null, new NoteData("n"));
        app().createItem("ted's pin", null, new PinData("1", "2", "3"));
        FilterState filter = new FilterState();
        // A new FilterState has no query at all, so queryItems gets no WHERE clause.
        assertNull(filter.getQuery());

        filter.setTitleFilter("TED'S");
        // The upper-case text with its apostrophe matches both items, so the title match ignores
        // case and quotes the apostrophe. None of the three samples contain "ted's".
        assertEquals(Arrays.asList(List.of("Ted's dog"), List.of("ted's pin")), titles(filter));
        filter.setTitleFilter("x' OR 'a'='a");
        // Text built to close the quote and add an OR is matched literally as a title, so it finds
        // nothing.
        assertEquals(0, titles(filter).size());

        filter.setTitleFilter("ted");
        Map<String, Boolean> types = new HashMap<>();
        for (String type : SecretItem.itemTypes) {
            // Every known item type stays checked except "pin", so only the note can match "ted".
            types.put(type, !type.equals("pin"));
        }
        filter.setTypeFilter(types);
        Bundle state = new Bundle();
        // The title and type choices go through a Bundle into a fresh FilterState, which must then
        // produce the same WHERE text.
        filter.saveState(state);
        FilterState restored = new FilterState();
        restored.restoreState(state);
        assertEquals(List.of(List.of("Ted's dog")), titles(restored));

        filter.setTitleFilter("");
        types.put("pin", true);
        filter.setTypeFilter(types);
        // An empty title with every type checked counts as no filter.
        assertFalse(filter.isFiltered());
    }

    @Test
    public void filteredCategoryListCountsItemsNotRows() {
        // Set before firstStart so that the list is built with category rows.
        SecretListTest.pref("preference_layout_useCategories", true);
        TestApp.firstStart();
        app().createItem("Alpha1", "Work", new NoteData("a"));
        app().createItem("Alpha2", "Work", new NoteData("b"));
        app().createItem("Alpha3", null, new NoteData("c"));
        // A second login rebuilds the list so that it shows the items created after the first
        // start.
        SecretList list = TestApp.login(TestApp.KEY);

        SecretListTest.filter(list, "alpha");
        TestApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The "alpha" filter gives two rows: one for the Work category holding Alpha1 and Alpha2,
        // and Alpha3, which has no category.
        SecretListTest.waitRows(list, 2);
        assertEquals(Arrays.asList("Work", "Alpha3"), SecretListTest.titles(list));
        // The subtitle counts the three matching items, not the two rows shown.
        assertEquals(SecretListTest.text(R.string.title2_secret_list_filtered, 3), list.getActionBar().getSubtitle().toString());
    }

    @Test
    public void filterCursorMatchesDecryptedFieldsAndGroupsByCategory() {
        TestApp.firstStart();
        long n1 = app().createItem("n1", "Work", new NoteData("has a Needle")).itemId;
        long n2 = app().createItem("n2", null, new NoteData("needle")).itemId;
        app().createItem("n3", "Work", new NoteData("none"));
        app().createItem("Needle in title", "Home", new NoteData("x"));

        // Matches "NEEDLE" in either case: Home through a title, Work through n1's note text, and
        // n2 on its own because it has no category. n3 has no match, so it is left out.
        Cursor grouped = app().queryItems(null, "NEEDLE", true);
        assertArrayEquals(SecretItem.childCountColumns, grouped.getColumnNames());
        // Category rows carry id -1, type "category" and 1 in column 5. The uncategorised item
        // carries its real id and -1 in column 5.
        assertEquals(Arrays.asList(Arrays.asList(-1L, "Home", "category", 1L), Arrays.asList(-1L, "Work", "category", 1L),
                Arrays.asList(n2, "n2", "note", -1L)), rows(grouped, 0, 1, 2, 5));

        // With the WHERE text limiting rows to Work, only n1 has "needle" in its text, so one row
        // comes back in the plain secretColumns layout.
        Cursor plain = app().queryItems("categories = 'Work'", "needle", false);
        assertArrayEquals(SecretItem.secretColumns, plain.getColumnNames());
        assertEquals(1, plain.getCount());
        plain.moveToFirst();
        assertEquals(n1, plain.getLong(0));
        assertNotNull(plain.getBlob(5));
        plain.close();
    }
}
