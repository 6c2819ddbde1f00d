/*
 * Shows the secret items as a scrolling list and routes taps, menus and dialogs to the SecretSafe
 * application object, which does the actual queries and edits. When categories are on and no
 * category is open, the list holds category rows (negative id) next to items without a category;
 * tapping a category row opens it. Every query is built from the shared FilterState plus a
 * condition on the open category. onStart creates the adapter or hands it a new cursor, onStop
 * closes that cursor, and reloadContent re-runs the query through the adapter's Filter, which
 * calls runQuery. Fields such as selectedEntry and categoryToRename must be set before the
 * matching showDialog call, because onCreateDialog reads them.
 */
package com.dalletra.secretsafefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.HashMap;

import app.support.TextUtil;

import app.secrets.SecretItem;

import app.ui.ActionBarCompat;
import app.ui.AlphabetIconListAdapter;
import app.ui.IconListAdapter;
import app.ui.ScreenOffReceiver;
import app.ui.SessionTimeout;
import app.ui.UiUtils;

import filter.FilterState;

public class SecretList extends ListActivity implements FilterQueryProvider {

    // ======================================
    // === Constants ========================
    // ======================================

    private static final String LOG_TAG = "secretsafefull.UI";

    /**
     * Item ids shared by the options menu and the context menu; they are the case values in
     * onOptionsItemSelected and onContextItemSelected, so each must stay distinct across both
     * menus.
     */
    private static final int MENU_DISPLAY = 1;
    private static final int MENU_EDIT = 2;
    private static final int MENU_DUPLICATE = 3;
    private static final int MENU_DELETE = 4;
    private static final int MENU_RENAME_CATEGORY = 5;
    private static final int MENU_INSERT = 6;
    private static final int MENU_TOOLS = 7;
    private static final int MENU_PREFERENCES = 8;
    private static final int MENU_NEW_KEY = 9;
    private static final int MENU_HELP = 10;
    private static final int MENU_EXIT = 11;

    /**
     * Ids for showDialog/onCreateDialog, separate from the menu ids even where the numbers match;
     * delete and rename dialogs are removed after use so the next showDialog builds them again
     * with current data.
     */
    private static final int DIALOG_DELETE = 1;
    private static final int DIALOG_FILTER = 2;
    private static final int DIALOG_INSERT = 3;
    private static final int DIALOG_RENAME_CATEGORY = 4;

    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreState; both sides must
     * use the same key.
     */
    private static final String STATE_CURRENT_SHOWN_CATEGORY = "currentShownCategory";
    private static final String STATE_CURRENT_SHOWN_NUMBER_OF_ENTRIES = "currentShownNumberOfEntries";
    private static final String STATE_FIRST_VISIBLE_POS = "firstVisiblePos";
    private static final String STATE_LAST_VISIBLE_POS = "lastVisiblePos";

    /**
     * Key under which buildDialogBundle stores the confirmation text that createConfirmDialog
     * reads back.
     */
    private static final String BUNDLE_KEY_MESSAGE = "message";

    // ======================================
    // === Attributes =======================
    // ======================================

    private String currentCategory = null;
    /**
     * Number of entries shown, recomputed by every queryEntries call and shown in the subtitle by
     * updateTitle.
     */
    private int shownEntryCount = 0;
    /**
     * Scroll range captured in onPause and applied in onResume; restoreState defaults the last
     * position to -1.
     */
    private int firstVisiblePosition = 0;
    private int lastVisiblePosition = 0;
    /**
     * Entry chosen for deletion; DIALOG_DELETE is only built while this is non-null.
     */
    private SecretItem selectedEntry;
    /**
     * Category name taken from the long-pressed row; createRenameDialog returns null while it is
     * null.
     */
    private String categoryToRename;
    /**
     * Kept after onCreateOptionsMenu so updateTitle can re-enable or disable insertion as the item
     * count changes.
     */
    private MenuItem insertMenuItem;
    private SecretSafe secretSafe;
    /**
     * One filter state for the life of the activity; saved, restored, reset and read by both query
     * builders.
     */
    private final FilterState filterState = new FilterState();
    /**
     * Looked up in onCreate and listened to only if the layout contains it; updateTitle swaps its
     * icon to show whether a filter is active.
     */
    private ImageButton filterButton;
    private ListView listView;
    /**
     * Sort order and list style in force when the adapter was built; onStart compares them with
     * the current settings to decide whether to restart.
     */
    private String lastSortOrder;
    private String lastListStyle;


    // ======================================
    // === FilterQueryProvider ==============
    // ======================================
    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Called by the adapter's Filter; the constraint argument is ignored and the query comes
        // from filterState and the open category. With no filter and category Bank the result is
        // the category test alone; with filter q it becomes "(q) AND (categories = ...)", where
        // the brackets keep an OR inside q from escaping the AND.
        String query = filterState.getQuery();
        if (SecretSafe.useCategories && currentCategory != null) {
            if (query != null) {
                query = "(" + query + ") AND (categories = " +
                        TextUtil.quoteSql(currentCategory) + ")";
            } else {
                query = "categories = " + TextUtil.quoteSql(currentCategory);
            }
        }
        // Goes through queryEntries, so shownEntryCount is updated as well; Android runs Filter
        // queries off the UI thread, and the new count is shown when onReloadFinished calls
        // updateTitle.
        return queryEntries(query);
    }

    // ======================================
    // === Private Methods ==================
    // ======================================

    private int getLayoutResId() {
        // Maps the list style to a row layout. The one-line "_withdate" styles share the layout of
        // their plain style, because the style string itself goes to the adapter separately.
        // Unknown styles fall back to the one-line layout, and comparing on the literal side also
        // handles a null style.
        if ("onelinesmall".equals(secretSafe.listStyle) || "onelinesmall_withdate".equals(secretSafe.listStyle)) {
            return R.layout.secret_list_onelinesmall;
        } else if ("oneline".equals(secretSafe.listStyle) || "oneline_withdate".equals(secretSafe.listStyle)) {
            return R.layout.secret_list_oneline;
        } else if ("onelinelarge".equals(secretSafe.listStyle) || "onelinelarge_withdate".equals(secretSafe.listStyle)) {
            return R.layout.secret_list_onelinelarge;
        } else if ("twolines".equals(secretSafe.listStyle)) {
            return R.layout.secret_list_twolines;
        } else if ("twolineslarge".equals(secretSafe.listStyle)) {
            return R.layout.secret_list_twolineslarge;
        } else if ("twolinessmall_withdate".equals(secretSafe.listStyle)) {
            return R.layout.secret_list_twolinessmall_withdate;
        } else if ("twolines_withdate".equals(secretSafe.listStyle)) {
            return R.layout.secret_list_twolines_withdate;
        } else {
            return R.layout.secret_list_oneline;
        }
    }

    // -------
    // Methods related to the optionsMenu
    // -------

    /**
     * Called if an item of the options menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each menu choice counts as user activity for the session timeout before it is handled.
        SessionTimeout.recordAction(this);
        switch (itemId) {
            case MENU_INSERT:
                showDialog(DIALOG_INSERT);
                return true;
            case MENU_TOOLS:
                Intent tools = new Intent(Intent.ACTION_EDIT);
                tools.setClass(this, ImportExport.class);
                startActivity(tools);
                return true;
            case MENU_PREFERENCES:
                Intent preferences = new Intent(Intent.ACTION_EDIT);
                preferences.setClass(this, PreferencesScreen.class);
                startActivity(preferences);
                return true;
            case MENU_NEW_KEY:
                Intent changeKey = new Intent(Intent.ACTION_VIEW);
                changeKey.setClass(this, MasterKeyChange.class);
                startActivity(changeKey);
                return true;
            case MENU_HELP:
                Intent help = new Intent(Intent.ACTION_VIEW);
                help.setClass(this, HelpWindow.class);
                startActivity(help);
                return true;
            case MENU_EXIT:
                secretSafe.exitApp(this);
                return true;
            // The action bar's up arrow steps out of an open category, just as the back key does.
            case android.R.id.home:
                leaveCategory();
                return true;
        }
        // Ids not handled here go to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    // -------
    // Methods related to the contextMenu
    // -------

    /**
     * Called if an item of the context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SessionTimeout.recordAction(this);
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // A context menu from a view other than the list carries a different info type; the
            // cast then fails and the selection is ignored with false.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "bad menuInfo", e);
            return false;
        }

        switch (item.getItemId()) {
            case MENU_DISPLAY:
                // menuInfo.id is the database id of the long-pressed item row.
                secretSafe.displayItem(this, menuInfo.id);
                return true;
            case MENU_EDIT:
                secretSafe.editItem(this, menuInfo.id);
                return true;
            case MENU_DUPLICATE:
                secretSafe.duplicateItem(this, menuInfo.id);
                return true;
            case MENU_DELETE:
                // The entry is loaded now so the confirmation dialog can show its title and
                // confirmDelete knows its itemId.
                selectedEntry = secretSafe.database.getSecretItem(menuInfo.id);
                showDialog(DIALOG_DELETE);
                return true;
            case MENU_RENAME_CATEGORY: {
                // Category rows carry the category name in cursor column 1; it is stored for
                // createRenameDialog.
                Cursor crs = (Cursor) this.getListAdapter().getItem(menuInfo.position);
                categoryToRename = crs.getString(1);
                showDialog(DIALOG_RENAME_CATEGORY);
                return true;
            }
        }
        return false;
    }

    /**
     * Called if an context menu is displayed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Non-negative ids are item rows and negative ids are category rows. If an item id no
        // longer loads, no entries are added and only the default handling runs.
        if (adapterMenuInfo.id >= 0) {
            SecretItem item = secretSafe.database.getSecretItem(adapterMenuInfo.id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(0, MENU_DISPLAY, 0, R.string.menu_display);
                menu.add(0, MENU_EDIT, 1, R.string.menu_edit);
                // Duplicating adds an item, so this entry is disabled once secretSafe reports that
                // the item limit is reached.
                MenuItem dupMenuItem = menu.add(0, MENU_DUPLICATE, 2, R.string.menu_duplicate);
                menu.add(0, MENU_DELETE, 3, R.string.menu_delete);
                /* Set its Enabled state. */
                dupMenuItem.setEnabled(secretSafe.isBelowItemLimit());
                return;
            }
        } else {
            Cursor crs = (Cursor) this.getListAdapter().getItem(adapterMenuInfo.position);
            String category = crs.getString(1);
            // The header is the localized rename title with the category name filled in.
            menu.setHeaderTitle(String.format(getResources().getString(R.string.menu_title_category_rename), category));
            menu.add(0, MENU_RENAME_CATEGORY, 0, R.string.menu_rename);
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    // ======================================
    // === Inherits from Activity ===========
    // ======================================

    /**
     * Sets up the list view and restores any saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //
        // Preliminaries
        //
        UiUtils.applyTheme(this, SecretSafe.useCategories);

        // The theme is applied before super.onCreate because Android builds the window using the
        // theme set at that point.
        super.onCreate(savedInstanceState);

        // A timed-out session ends here, before any views or listeners are set up.
        if (SessionTimeout.finishIfTimedOut(this)) {
            return;
        }

        // The application object holds the database, settings and master-key state used
        // throughout.
        secretSafe = (SecretSafe) this.getApplication();

        setContentView(R.layout.secret_list);

        listView = getListView();
        listView.setOnCreateContextMenuListener(this);
        registerForContextMenu(listView);
        listView.setFastScrollEnabled(true);

        filterButton = findViewById(R.id.secretlist_filter);
        if (filterButton != null) {
            // Clicking the search icon opens the same filter dialog as the search key.
            filterButton.setOnClickListener(view -> showFilterDialog(view));
        }

        if (savedInstanceState != null) {
            // Restoring here, before onStart runs, lets the first query already use the saved
            // category and filter; onRestoreInstanceState runs restoreState again later.
            restoreState(savedInstanceState);
        }

        ScreenOffReceiver.register(secretSafe);

        UiUtils.setSecureWindow(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_DELETE without a selected entry falls through to null, so no dialog appears.
        switch (id) {
            case DIALOG_DELETE:
                if (selectedEntry != null) {
                    return createConfirmDialog(id);
                }
                break;
            case DIALOG_FILTER:
                return createFilterDialog();
            case DIALOG_INSERT: {
                // The chosen row index goes to onTypeSelected, which looks it up in
                // SecretItem.itemTypes, so the entries_types array must list types in that order.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(
                        R.array.entries_types,
                        (dialog, which) -> onTypeChosen(dialog, which));
                return builder.create();
            }
            case DIALOG_RENAME_CATEGORY:
                return createRenameDialog();
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // secretSafe is checked here because onDestroy sets it to null and the menu can be built
        // independently of onCreate.
        insertMenuItem = menu.add(0, MENU_INSERT, 0, R.string.menu_insert);
        insertMenuItem.setIcon(R.drawable.ic_menu_add_holo);
        // Set its Enabled state.
        insertMenuItem.setEnabled(secretSafe != null && secretSafe.isBelowItemLimit());
        // Passing false here and to setIfRoom below sets each item's action-bar placement through
        // UiUtils.
        UiUtils.setAlwaysShown(insertMenuItem, false);

        final MenuItem toolsItem = menu.add(0, MENU_TOOLS, 1, R.string.menu_tools);
        toolsItem.setIcon(R.drawable.ic_menu_backup_holo);
        UiUtils.setIfRoom(toolsItem, false);

        final MenuItem exitItem = menu.add(0, MENU_EXIT, 2, R.string.menu_exit);
        exitItem.setIcon(R.drawable.ic_menu_exit_holo);
        UiUtils.setIfRoom(exitItem, false);

        final MenuItem preferencesItem = menu.add(0, MENU_PREFERENCES, 3, R.string.menu_preferences);
        preferencesItem.setIcon(R.drawable.ic_menu_preferences_holo);
        UiUtils.setIfRoom(preferencesItem, false);

        final MenuItem newKeyItem = menu.add(0, MENU_NEW_KEY, 4, R.string.menu_new_key);
        newKeyItem.setIcon(R.drawable.ic_menu_new_key_holo);
        UiUtils.setIfRoom(newKeyItem, false);

        final MenuItem helpItem = menu.add(0, MENU_HELP, 5, R.string.menu_help);
        helpItem.setIcon(android.R.drawable.ic_menu_help);
        UiUtils.setIfRoom(helpItem, false);

        return true;
    }

    /**
     * Destroy the SecretList Activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference to the application object so later callbacks can see the activity is
        // gone.
        secretSafe = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // The hardware search key opens the filter dialog instead of the system search.
                showDialog(DIALOG_FILTER);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Only the first event of a held back key is handled, and only while a category is
                // open; otherwise the default behaviour closes the activity.
                if (event.getRepeatCount() == 0 && leaveCategory()) {
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called, when any item of the list is clicked
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Without a master key the list cannot be used, so the activity closes instead of opening
        // an entry.
        if (SecretSafe.isMasterKeyMissing()) {
            finish();
            return;
        }

        SessionTimeout.recordAction(this);

        if (SecretSafe.useCategories && currentCategory == null) {
            // In the category overview, id -1 marks a category row: it opens the category and
            // reloads, so runQuery adds the category condition. Any other id opens the item
            // itself.
            if (id == -1) {
                Cursor crs = (Cursor) this.getListAdapter().getItem(position);
                setCategory(crs.getString(1));
                reloadContent();
            } else {
                secretSafe.displayItem(this, id);
            }
        } else {
            secretSafe.displayItem(this, id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible range is read while the list still exists; onSaveInstanceState stores it and
        // onResume applies it.
        firstVisiblePosition = listView.getFirstVisiblePosition();
        lastVisiblePosition = listView.getLastVisiblePosition();
    }

    /**
     * Restore the saved state of the SecretList Activity
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Session-timeout state is restored before the list state, in the reverse order of
        // onSaveInstanceState.
        SessionTimeout.restoreState(this, savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * Called, if the activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A timed-out session stops resume handling here.
        if (SessionTimeout.checkTimeout(this, secretSafe)) {
            return;
        }

        if (SecretSafe.isMasterKeyMissing()) {
            // A missing master key leads to key input instead of restoring the list.
            SessionTimeout.startMasterKeyInput(this);
            return;
        }

        // restore the previous scroll position
        CursorAdapter adapter = (CursorAdapter) this.getListAdapter();
        // The scroll position is restored only if the cursor has more rows than the last visible
        // index. For example, a last visible index of 12 needs at least 13 rows; after a restore
        // without a saved value the index is -1, so any cursor passes.
        Cursor crs = adapter.getCursor();
        if (crs.getCount() > lastVisiblePosition) {
            listView.setSelectionFromTop(firstVisiblePosition, 0);
        }
    }

    /**
     * Save instance state (e.g. if orientation changes)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Session, filter, category, count, scroll and master-key state are all written here, and
        // restoreState reads the same keys back.
        SessionTimeout.saveState(this, outState);
        filterState.saveState(outState);
        outState.putString(STATE_CURRENT_SHOWN_CATEGORY, currentCategory);
        outState.putInt(STATE_CURRENT_SHOWN_NUMBER_OF_ENTRIES, shownEntryCount);
        outState.putInt(STATE_FIRST_VISIBLE_POS, firstVisiblePosition);
        outState.putInt(STATE_LAST_VISIBLE_POS, lastVisiblePosition);
        secretSafe.saveMasterKeyState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (SessionTimeout.finishIfTimedOut(this)) {
            return;
        }

        // Full recreation is requested only when the open category has disappeared; it is then
        // reset to null before the adapter check.
        boolean forceFullRecreation = false;
        if (SecretSafe.useCategories) {
            // Care for category
            if (currentCategory == null) {
                // The up arrow is shown only while a category is open.
                UiUtils.setHomeAsUp(this, false);
            } else {
                // Test - does the category still exists?
                forceFullRecreation = true;
                UiUtils.setHomeAsUp(this, true);
                // An index of -1 means the category no longer exists, for example after it was
                // renamed or its entries were deleted.
                int idx = secretSafe.indexOfCategory(currentCategory);
                if (idx == -1) {
                    // category does no longer exist
                    setCategory(null);
                } else {
                    forceFullRecreation = false;
                }
            }
        }

        // A null adapter means this is the first start of this instance; a null cursor means
        // onStop released it and a new query is needed.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) this.getListAdapter();
        if (adapter == null) {
            Cursor cursor = queryEntries(buildFilterQuery());

            // create and configure
            IconListAdapter listAdapter;
            // The adapter class follows the sort setting: AlphabetIconListAdapter when items are
            // not sorted by type, the plain IconListAdapter otherwise.
            if (secretSafe.isNotSortedByType()) {
                listAdapter = new AlphabetIconListAdapter(this, getLayoutResId(), cursor,
                        new String[0], new int[0], secretSafe.listStyle);
            } else {
                listAdapter = new IconListAdapter(this, getLayoutResId(), cursor,
                        new String[0], new int[0], secretSafe.listStyle);
            }
            // The settings in use are remembered so a later onStart can detect a change.
            lastSortOrder = secretSafe.sortOrder;
            lastListStyle = secretSafe.listStyle;

            this.setListAdapter(listAdapter);
            // Registering this activity makes the adapter's Filter call runQuery, which is how
            // reloadContent fetches new rows.
            listAdapter.setFilterQueryProvider(this);
        } else if (adapter.getCursor() == null) {
            Cursor cursor = queryEntries(buildFilterQuery());

            // check for change
            IconListAdapter listAdapter = (IconListAdapter) adapter;
            boolean styleChanged = false;
            boolean adapterTypeChanged = false;
            // A style change reconfigures the adapter with the new layout and also triggers the
            // restart below.
            if (!secretSafe.listStyle.equals(lastListStyle)) {
                styleChanged = true;
                listAdapter.configure(getLayoutResId(), secretSafe.listStyle);
                lastListStyle = secretSafe.listStyle;
            }

            // A sort change requires a restart only when it flips between type-sorted and not
            // type-sorted, because that decides the adapter class.
            if (! secretSafe.sortOrder.equals(lastSortOrder)) {
                // the adapter type must match the sort mode
                lastSortOrder = secretSafe.sortOrder;
                if (adapter instanceof AlphabetIconListAdapter && ! secretSafe.isNotSortedByType()) {
                    adapterTypeChanged = true;
                } else if (!(adapter instanceof AlphabetIconListAdapter) && secretSafe.isNotSortedByType()) {
                    adapterTypeChanged = true;
                }
            }

            // The replacement instance is started with an empty intent, so none of this instance's
            // category, filter or scroll fields are passed to it.
            if (styleChanged || adapterTypeChanged || forceFullRecreation) {
                // Restart the activity with a fresh adapter
                finish();
                Intent intent = new Intent();
                intent.setClass(this, SecretList.class);
                startActivity(intent);
            }
            // The new cursor is attached even when a restart was requested, so this instance does
            // not keep a null cursor until it finishes.
            adapter.changeCursor(cursor);
        }

        // update title
        updateTitle();

        // Keeps the soft keyboard hidden when the list comes to the front.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Releases the list cursor.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The cursor is closed while the activity is not visible; onStart queries again.
        releaseCursor();
    }

    // ======================================
    // === Own life cycle events ============
    // ======================================

    private String buildFilterQuery() {
        // Builds the same condition as runQuery; onStart uses it for the first query, before a
        // Filter exists.
        String query = filterState.getQuery();
        if (SecretSafe.useCategories && currentCategory != null) {
            if (query != null) {
                query = "(" + query + ") AND (categories = " +
                        TextUtil.quoteSql(currentCategory) + ")";
            } else {
                query = "categories = " + TextUtil.quoteSql(currentCategory);
            }
        }
        return query;
    }

    private void releaseCursor() {
        // The cursor is closed, then detached with changeCursor(null) so the adapter never holds a
        // closed cursor; a failed close is logged and the cursor is still detached.
        IconListAdapter listAdapter = (IconListAdapter) this.getListAdapter();
        if (listAdapter != null) {
            Cursor cursor = listAdapter.getCursor();
            if (cursor != null) {
                try {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cursor close failed!", e);
                }
                listAdapter.changeCursor(null);
            }
        }
    }

    private Cursor queryEntries(String filter) {
        // Grouping applies only with categories on and no category open. A category row then has
        // its entry total in the "count_children" column, an item without category -1 there.
        // shownEntryCount becomes the number of items, e.g. categories of 3 and 5 plus one item
        // without category give 9. An empty cursor gives 0.
        boolean categoryGrouping = (SecretSafe.useCategories && currentCategory == null);
        // queryItems returns grouped rows only when categoryGrouping is true; the count below
        // depends on that shape.
        Cursor cursor = secretSafe.queryItems(filter, null, categoryGrouping);
        int recordCount = cursor.getCount();
        if (categoryGrouping) {
            int recordCountIndex = cursor.getColumnIndex("count_children");
            if (recordCountIndex != -1) {
                int size = 0;
                if (cursor.moveToFirst()) {
                    do {
                        size += Math.max(cursor.getInt(recordCountIndex), 1);
                    } while (cursor.moveToNext());
                }
                // Counting leaves the cursor after the last row, so it is moved back to the start;
                // on an empty cursor this returns false and the count stays 0.
                cursor.moveToFirst();
                shownEntryCount = size;
            } else {
                // Without a "count_children" column the number of rows is used instead.
                shownEntryCount = recordCount;
            }
        } else {
            shownEntryCount = recordCount;
        }
        return cursor;
    }

    private void updateTitle() {
        boolean isFiltered = filterState.isFiltered();
        // The search icon shows whether a title or type filter is active.
        filterButton.setImageResource(isFiltered ? R.drawable.search32active : R.drawable.search32);

        if (SecretSafe.useCategories) {
            UiUtils.setHomeAsUp(this, currentCategory != null);
        }

        CharSequence title;
        CharSequence subtitle;
        // Inside a category the subtitle shows shownEntryCount. At top level a filtered list also
        // shows shownEntryCount, while an unfiltered one shows the total from
        // secretSafe.getItemCount(), with a different text once the item limit is reached.
        if (SecretSafe.useCategories && currentCategory != null) {
            title = String.format(getResources().getString(
                    R.string.title1_secret_list_of_category), currentCategory);
            subtitle = isFiltered ?
                    String.format(getResources().getString(R.string.title2_secret_list_filtered), shownEntryCount) :
                    String.format(getResources().getString(R.string.title2_secret_list_plain), shownEntryCount);
        } else {
            title = getResources().getString(R.string.title1_secret_list_without_categories);
            subtitle = isFiltered ?
                    String.format(getResources().getString(R.string.title2_secret_list_filtered), shownEntryCount) :
                    (secretSafe.isBelowItemLimit() ?
                            String.format(getResources().getString(R.string.title2_secret_list_plain), secretSafe.getItemCount()) :
                            String.format(getResources().getString(R.string.title2_secret_list_limit_reached),
                                    secretSafe.getItemCount()));
        }

        setTitle(title);
        // The subtitle goes through sanitizeTitle before being set on the action bar.
        ActionBarCompat.setSubtitle(this, sanitizeTitle(subtitle));

        if (insertMenuItem != null) {
            // Insertion is re-enabled or disabled on every title update, because a reload can
            // change the item count.
            insertMenuItem.setEnabled(secretSafe.isBelowItemLimit());
        }
    }

    private CharSequence sanitizeTitle(CharSequence title) {
        // Only while fakePasswordUsed is set, round brackets become square ones, so "Items (9)"
        // becomes "Items [9]"; otherwise the text is returned unchanged.
        return secretSafe.fakePasswordUsed ? title.toString().replace("(", "[").replace(")", "]") : title;
    }

    /**
     * Returns true only when a category was actually open and was left, which lets the back key
     * and the up arrow consume the event.
     */
    private boolean leaveCategory() {
        if (SecretSafe.useCategories) {
            if (currentCategory != null) {
                setCategory(null);
                reloadContent();
                return true;
            }
        }
        return false;
    }

    private void renameCategory(final String oldCategory, final String newCategory) {
        // Refactor category name in database
        int rowCount = secretSafe.database.renameCategory(oldCategory, newCategory);
        // The category list and the view are refreshed only if at least one row was renamed.
        if (rowCount > 0) {
            secretSafe.loadCategories();
            reloadContent();
        }
    }

    /**
     * The View parameter is unused; it exists only to match the click listener's signature.
     */
    private void showFilterDialog(@SuppressWarnings("UnusedParameters") View v) {
        showDialog(DIALOG_FILTER);
    }

    private Dialog createConfirmDialog(int id) {
        // The message comes from buildDialogBundle, so only DIALOG_DELETE ids are valid here.
        Bundle bundle = buildDialogBundle(id);
        String message = bundle.getString(BUNDLE_KEY_MESSAGE);
        // Yes, No and cancel all end in removeDialog, so the next delete prompt is built again
        // with the title of the new selectedEntry.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes,
                        (dialog, whichButton) -> confirmDelete(this, id, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_no,
                        (dialog, whichButton) -> cancelDelete(this, id, dialog, whichButton))
                .setOnCancelListener(dialog -> removeDialog(id));
        return builder.create();
    }

    /**
     * Static handler that takes the activity as a parameter; whichButton is not used. It deletes
     * selectedEntry by itemId, reloads the list, then discards the dialog.
     */
    private static void confirmDelete(SecretList activity, int id, DialogInterface dialog, int whichButton) {
        SessionTimeout.recordAction(activity);
        switch (id) {
            case DIALOG_DELETE:
                activity.secretSafe.deleteItem(activity.selectedEntry.itemId);
                activity.reloadContent();
                break;
        }
        activity.removeDialog(id);
    }

    /**
     * Nothing is deleted; the dialog is only discarded so the next prompt is rebuilt.
     */
    private static void cancelDelete(SecretList activity, int id, DialogInterface dialog, int whichButton) {
        SessionTimeout.recordAction(activity);
        activity.removeDialog(id);
    }

    /**
     * Only DIALOG_DELETE has a message; any other id throws IllegalArgumentException.
     */
    private Bundle buildDialogBundle(int id) {
        Bundle bundle = new Bundle();
        switch (id) {
            case DIALOG_DELETE:
                bundle.putString(BUNDLE_KEY_MESSAGE,
                        String.format(getResources().getString(R.string.alert_confirm_delete),
                                selectedEntry.title));
                break;
            default:
                throw new IllegalArgumentException("getDialogBundle called with id " + id);
        }
        return bundle;
    }

    private Dialog createFilterDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated without a parent because the AlertDialog supplies its own
        // container.
        View textEntryView = inflater.inflate(R.layout.filter_dialog, null);

        EditText textTitle = textEntryView.findViewById(R.id.filter_text_title);
        // The fields are reset only when the dialog is first created. The filter handlers dismiss
        // it but never remove it, so showDialog reuses it and it keeps the last input.
        resetFilterView(textEntryView);

        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_menu_search)
                .setView(textEntryView)
                .setTitle(R.string.filter_title)
                .setPositiveButton(R.string.alert_dialog_ok,
                        (dialog, whichButton) -> onApplyFilterClicked(textEntryView, this, textTitle, dialog, whichButton))
                .setNeutralButton(R.string.filter_off,
                        (dialog, whichButton) -> onClearFilterClicked(textEntryView, this, textTitle, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_cancel,
                        (dialog, whichButton) -> cancelFilter(this, textTitle, dialog, whichButton))
                .create();
    }

    private void onApplyFilterClicked(View textEntryView, SecretList activity, EditText textTitle,
                                      DialogInterface dialog, @SuppressWarnings("UnusedParameters") int whichButton) {
        // The filter is applied first, then the keyboard is hidden from the title field before the
        // dialog closes.
        applyFilter(textEntryView);
        UiUtils.hideKeyboard(activity, textTitle);
        dialog.dismiss();
    }

    private void onClearFilterClicked(View textEntryView, SecretList activity, EditText textTitle,
                                      DialogInterface dialog, @SuppressWarnings("UnusedParameters") int whichButton) {
        clearFilter(textEntryView);
        UiUtils.hideKeyboard(activity, textTitle);
        dialog.dismiss();
    }

    private static void cancelFilter(SecretList activity, EditText textTitle,
                                     DialogInterface dialog, @SuppressWarnings("UnusedParameters") int whichButton) {
        UiUtils.hideKeyboard(activity, textTitle);
        dialog.dismiss();
    }

    private Dialog createRenameDialog() {
        // With no category recorded there is nothing to rename, so no dialog is built.
        if (categoryToRename == null) {
            return null;
        }
        // A single-line field prefilled with the current name serves as the dialog body.
        final EditText textTitle = new EditText(this);
        textTitle.setLines(1);
        textTitle.setText(categoryToRename);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_rename_title)
                .setPositiveButton(R.string.alert_dialog_ok,
                        (dialog, whichButton) -> confirmRename(this, textTitle, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_cancel,
                        (dialog, whichButton) -> cancelRename(this, textTitle, dialog, whichButton))
                .setOnCancelListener(dialog -> removeDialog(DIALOG_RENAME_CATEGORY));
        builder.setView(textTitle);

        return builder.create();
    }

    private void reloadContent() {
        try {
            // The query passed to the Filter only triggers runQuery, which rebuilds the query
            // itself. The adapter swaps in the new cursor, then onReloadFinished receives the row
            // count. The old cursor is captured first so it can be closed afterwards.
            final IconListAdapter adapter = (IconListAdapter) this.getListAdapter();
            final Cursor oldCursor = adapter.getCursor();
            adapter.getFilter().filter(filterState.getQuery(), count ->
                    onReloadFinished(oldCursor, adapter, count));
        } catch (Exception e) {
            Log.e(LOG_TAG, "ReloadContent failed!", e);
            // On any failure, for example when there is no adapter, the error is logged and the
            // filter is cleared.
            filterState.reset();
        }
    }

    private void onReloadFinished(Cursor oldCursor, IconListAdapter adapter, int count) {
        // The old cursor is closed only if the adapter now holds a different one and it is still
        // open, so the cursor in use is never closed.
        if (oldCursor != null && adapter.getCursor() != oldCursor) {
            if (!oldCursor.isClosed()) {
                oldCursor.close();
            }
        }
        updateTitle();
    }

    private void confirmRename(Activity activity, EditText textTitle, DialogInterface dialog, int whichButton) {
        SessionTimeout.recordAction(activity);
        // Newlines are removed and the text is trimmed, so " Bank\n" becomes "Bank"; an empty
        // result or the unchanged name leads to no rename.
        String newCategory = TextUtil.stripNewlines(textTitle.getText().toString()).trim();
        if (!newCategory.equals("") && !newCategory.equals(categoryToRename)) {
            renameCategory(categoryToRename, newCategory);
        }
        UiUtils.hideKeyboard(activity, textTitle);
        dialog.dismiss();
        // The dialog is removed so the next rename builds a new field with the new
        // categoryToRename.
        activity.removeDialog(DIALOG_RENAME_CATEGORY);
    }

    private static void cancelRename(Activity activity, EditText textTitle, DialogInterface dialog, int whichButton) {
        SessionTimeout.recordAction(activity);
        UiUtils.hideKeyboard(activity, textTitle);
        dialog.dismiss();
        activity.removeDialog(DIALOG_RENAME_CATEGORY);
    }

    private void resetFilterView(View textEntryView) {
        EditText textTitle = textEntryView.findViewById(R.id.filter_text_title);
        CheckBox typeUp = textEntryView.findViewById(R.id.filter_type_up);
        CheckBox typePin = textEntryView.findViewById(R.id.filter_type_pin);
        CheckBox typeNote = textEntryView.findViewById(R.id.filter_type_note);
        CheckBox typeContact = textEntryView.findViewById(R.id.filter_type_contact);
        CheckBox typeLink = textEntryView.findViewById(R.id.filter_type_link);

        // The default filter is an empty title with all five types checked.
        textTitle.setText("");
        typeUp.setChecked(true);
        typePin.setChecked(true);
        typeNote.setChecked(true);
        typeContact.setChecked(true);
        typeLink.setChecked(true);
    }

    private void applyFilter(View textEntryView) {
        EditText textTitle = textEntryView.findViewById(R.id.filter_text_title);
        CheckBox typeUp = textEntryView.findViewById(R.id.filter_type_up);
        CheckBox typePin = textEntryView.findViewById(R.id.filter_type_pin);
        CheckBox typeNote = textEntryView.findViewById(R.id.filter_type_note);
        CheckBox typeLink = textEntryView.findViewById(R.id.filter_type_link);
        CheckBox typeContact = textEntryView.findViewById(R.id.filter_type_contact);

        // Leading and trailing spaces are removed from the title filter before it is stored.
        filterState.setTitleFilter(textTitle.getText().toString().trim());
        // Ex: {"up":true,"pin":true,"note":true,"link":true,"contact":true}
        HashMap<String, Boolean> typeMap = new HashMap<>();
        typeMap.put("up", typeUp.isChecked());
        typeMap.put("pin", typePin.isChecked());
        typeMap.put("note", typeNote.isChecked());
        typeMap.put("link", typeLink.isChecked());
        typeMap.put("contact", typeContact.isChecked());
        // The five checkbox states are stored together as the type filter, keyed by the names
        // shown above.
        filterState.setTypeFilter(typeMap);

        reloadContent();
    }

    private void clearFilter(View textEntryView) {
        resetFilterView(textEntryView);
        // Resets both the dialog fields and the stored filter before reloading, so the view and
        // the state match.
        filterState.reset();

        reloadContent();
    }

    private void onTypeChosen(DialogInterface d, int which) {
        d.dismiss();
        onTypeSelected(which);
    }

    private void onTypeSelected(int which) {
        // The dialog row index selects the type. A new entry is created in the open category, or
        // with a null category at top level.
        String type = SecretItem.itemTypes[which];
        secretSafe.startNewEditor(this, type, currentCategory);
    }

    private void setCategory(String category) {
        // Only the field changes; callers reload or rebuild the adapter themselves.
        currentCategory = category;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filterState.restoreState(savedInstanceState);
            // A missing key gives null, which means the top-level view.
            currentCategory = savedInstanceState.getString(STATE_CURRENT_SHOWN_CATEGORY);
            shownEntryCount = savedInstanceState.getInt(STATE_CURRENT_SHOWN_NUMBER_OF_ENTRIES, 0);
            firstVisiblePosition = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POS, 0);
            // Without saved values the scroll range is 0 to -1, which lets onResume restore the
            // top of the list.
            lastVisiblePosition = savedInstanceState.getInt(STATE_LAST_VISIBLE_POS, -1);
            // The master-key state saved by onSaveInstanceState is handed back to the application
            // object.
            secretSafe.restoreMasterKeyFromState(savedInstanceState);
        }
    }
}
