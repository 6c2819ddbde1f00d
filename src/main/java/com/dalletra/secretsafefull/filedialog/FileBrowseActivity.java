/*
 * Shows a browsable folder list from which the user picks a file, and returns that file's absolute
 * path as the "result" extra with RESULT_OK, or RESULT_CANCELED when the user backs out.
 * Subclasses supply which files are shown as acceptable, the check run on the chosen file, the
 * title, and extra setup. onCreate binds the views and picks the starting folder, onStart creates
 * the list adapter over the shared files list once, and onResume starts a folder load. Each load
 * lists the folder on a background thread and hands the result to the main thread through a
 * Handler. Moves between folders push onto a back history and remember the scroll position of the
 * folder left. The state field gates item clicks while a scan is running.
 */
package com.dalletra.secretsafefull.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.secretsafefull.R;
import com.dalletra.secretsafefull.SecretSafe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import app.support.ResultInfo;

import app.ui.UiUtils;
import app.ui.SessionTimeout;

/**
 * Abstract activity for file selection.
 */
public abstract class FileBrowseActivity extends ListActivity implements View.OnClickListener {

    /**
     * Stands in for the null that File.listFiles returns when the folder cannot be listed, so the
     * copy below always has an array.
     */
    private static final File[] EMPTY_FILES = new File[0];
    // Directories first, then by name
    private static final Comparator<File> FILE_COMPARATOR = (file1, file2) -> compareFiles(file1, file2);

    /**
     * Builds the clickable path-part views in updatePathBar.
     */
    private LayoutInflater inflater;
    TextView fileLabel;
    Button okButton;
    private TextView topInfoView;
    private HorizontalScrollView pathScroller;
    private LinearLayout pathLayout;
    EditText fileNameEdit;

    /**
     * Folders left behind, popped by the back key; pushHistory keeps the same path from being
     * pushed twice in a row.
     */
    private Stack<File> history;
    /**
     * First visible row per absolute folder path, saved on leaving a folder and applied when its
     * contents are shown again.
     */
    private HashMap<String, Integer> scrollPositions;
    /**
     * The file last tapped; the OK button hands it to onFileChosen, and the adapter's filter
     * compares against it to mark the selected row.
     */
    private File selectedFile;
    private File currentDir;
    /**
     * The same list object the adapter was built on in onStart, so onFolderLoaded refills it in
     * place rather than replacing it.
     */
    private List<File> files;
    /**
     * 0 while a folder is being scanned, 1 once a path or the root label is shown, 2 after a load
     * error; onListItemClick ignores taps while it is 0.
     */
    private int state = 0;

    private SecretSafe app;
    /**
     * Read by onCreateDialog when dialog 100 or 101 is built, so it must be set before showDialog.
     */
    private String dialogMessage;

    public FileBrowseActivity() {
    }

    /**
     * Decides, through the adapter's filter, whether a listed file is shown as acceptable.
     */
    protected abstract boolean acceptsFile(File file);

    private void onPathPartClick(int index, View view) {
        navigateToPathPart(index);
    }

    protected abstract void setupContent();

    /**
     * Checked by finishWithFile before a file is returned; a failed result keeps the activity open
     * and shows its message.
     */
    protected abstract ResultInfo validateFile(File file);

    /**
     * Null sorts first, then folders before files, and names within each group in case-sensitive
     * String order, e.g. folder "b" before file "a.txt", and "B.txt" before "a.txt".
     */
    private static int compareFiles(File file1, File file2) {
        if (file1 == null) {
            return -1;
        }
        if (file2 == null) {
            return 1;
        }
        if (file1.isDirectory()) {
            if (file2.isDirectory()) {
                return file1.getName().compareTo(file2.getName());
            }
            return -1;
        }
        if (file2.isDirectory()) {
            return 1;
        }
        return file1.getName().compareTo(file2.getName());
    }

    private AlertDialog createErrorDialog(String message) {
        return createDialog(android.R.drawable.ic_dialog_alert, message);
    }

    /**
     * Saves the scroll row of the folder being left, so currentDir must not be null here. Back
     * navigation passes false so the folder it returns to is not pushed again.
     */
    private void changeDirectory(final File newDir, boolean addToHistory) {
        saveScrollPosition();
        if (addToHistory) {
            pushHistory(currentDir);
        }
        currentDir = newDir;
        loadFolderContents();
    }

    /**
     * Path-part view k carries index k+1, so index n rebuilds the first n components: for
     * "/storage/emulated/0" the parts are "", "storage", "emulated", "0", and index 2 gives
     * "/storage/emulated". If that path is not a readable folder, setCurrentPath leaves currentDir
     * as it was and the current folder is simply reloaded.
     */
    private void navigateToPathPart(int index) {
        String[] parts = currentDir.getAbsolutePath().split("/");
        if (index < parts.length) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < index; i++) {
                sb.append("/").append(parts[i + 1]);
            }
            setCurrentPath(sb.toString());
            loadFolderContents();
        }
    }

    private AlertDialog createInfoDialog(String message) {
        return createDialog(android.R.drawable.ic_dialog_info, message);
    }

    /**
     * The OK button dismisses the dialog, drops the built dialog 101 and reloads the current
     * folder.
     */
    private AlertDialog createDialog(int iconId, String message) {
        return new AlertDialog.Builder(this)
                .setIcon(iconId)
                .setMessage(message)
                .setNeutralButton(R.string.alert_dialog_ok, (dialogInterface, which) -> onOkClicked(this, dialogInterface, which))
                .create();
    }

    /**
     * Does nothing at the top of the tree, where getParentDir returns null. Otherwise the same
     * steps as changeDirectory with history.
     */
    private void navigateUp() {
        if (currentDir == null) {
            return;
        }
        File newDir = getParentDir(currentDir);
        if (newDir == null) {
            return;
        }
        saveScrollPosition();
        pushHistory(currentDir);
        currentDir = newDir;
        loadFolderContents();
    }

    /**
     * Only switches to a readable directory; the first call, from onCreate, has no current folder
     * and so pushes nothing.
     */
    private void setCurrentPath(String filePath) {
        File file = new File(filePath);
        if (file.isDirectory() && file.canRead()) {
            if (currentDir != null) {
                pushHistory(currentDir);
            }
            currentDir = file;
        }
    }

    /**
     * Keeps automatic change notification off, as set in onStart, so the list redraws only when
     * this method is called.
     */
    private void refreshListAdapter() {
        updateTitle();
        FileListAdapter adapter = (FileListAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);
    }

    private void restoreScrollPosition() {
        Integer savedPosition = scrollPositions.get(currentDir.getAbsolutePath());
        if (savedPosition == null) {
            return;
        }
        // Restores only a saved position above 0 that lies before the row just above the last one
        // of the folder's list.
        int position = savedPosition;
        // With 10 entries lastPosition is 9, so saved rows 1 to 8 are restored while 0 and 9 leave
        // the list where it is. The files list already holds the new folder's entries when this
        // runs.
        int lastPosition = files.size() - 1;
        if (position > 0 && position < lastPosition) {
            getListView().setSelectionFromTop(position, 0);
        }
    }

    /**
     * With an action bar, the title string is split at its first space into title and subtitle,
     * e.g. "Open file" gives title "Open" and subtitle "file"; the string must then contain a
     * space, as substring(0, -1) would throw.
     */
    private void updateTitle() {
        String title = getResources().getString(getTitleResId());
        int firstSpace = title.indexOf(' ');
        if (getActionBar() != null) {
            setTitle(title.substring(0, firstSpace));
            getActionBar().setSubtitle(title.substring(firstSpace + 1));
        } else {
            setTitle(title);
        }
    }

    private void loadFolderContents() {
        if (currentDir == null) {
            return;
        }
        final List<File> files = new ArrayList<>();
        // The load lists the folder current when it starts; its results are dropped if another
        // folder became current meanwhile.
        final File folder = currentDir;
        final File[] shownDir = {folder};
        // Created on the main thread, so both posted actions run there and may touch the views and
        // the files field.
        final Handler handler = new Handler();
        final Runnable onFolderLoadedAction = () -> {
            if (folder == currentDir) {
                currentDir = shownDir[0];
                showFolderContents(files);
            }
        };
        final Runnable onFolderLoadingErrorAction = () -> {
            if (folder == currentDir) {
                showErrorState();
            }
        };
        Thread loader = new Thread() {
            @Override
            public void run() {
                try {
                    File[] folders = folder.listFiles();
                    if (folders == null) {
                        folders = EMPTY_FILES;
                    }
                    // The local list is filled only on the loader thread and read by the main
                    // thread after the post.
                    Collections.addAll(files, folders);
                    if (files.size() == 0) {
                        if ("/".equals(folder.getAbsolutePath())) {
                            // Root is listed as empty when it cannot be read; the first of these
                            // two that is a folder is offered instead.
                            File[] subFolders = {new File("/storage"), Environment.getExternalStorageDirectory()};
                            for (File f : subFolders) {
                                if (f.isDirectory()) {
                                    // The substituted folder becomes currentDir when the results
                                    // are shown, so the path bar shows it rather than the empty one.
                                    shownDir[0] = f;
                                    files.add(f);
                                    break;
                                }
                            }
                        } else if ("/storage/emulated".equals(folder.getAbsolutePath())) {
                            File externalStorage = Environment.getExternalStorageDirectory();
                            if (externalStorage.isDirectory()) {
                                shownDir[0] = externalStorage;
                                files.add(externalStorage);
                            }
                        } else if ("/storage".equals(folder.getAbsolutePath())) {
                            // Each app-specific storage folder is cut back to the folder just
                            // under "/storage", e.g. "/storage/emulated/0/Android/data/pkg/files"
                            // gives "/storage/emulated".
                            File[] externalDirs = getApplicationContext().getExternalFilesDirs("");
                            if (externalDirs != null) {
                                for (File f : externalDirs) {
                                    files.add(findAncestorNamed(f, "storage"));
                                }
                            }
                        } else if (folder.getAbsolutePath().endsWith("/Android/data")) {
                            // Offers this app's own folder, e.g.
                            // Android/data/com.dalletra.secretsafefull.
                            files.add(new File(folder, SecretSafe.class.getPackage().getName()));
                        }
                    }
                    Collections.sort(files, FILE_COMPARATOR);
                } catch (Exception ex) {
                    Log.e("secretsafefull.UI", "FileDialog.showFolderContent ERROR ", ex);
                    handler.post(onFolderLoadingErrorAction);
                } finally {
                    // Runs in both outcomes, so after an error the loaded action is queued right
                    // behind the error action.
                    handler.post(onFolderLoadedAction);
                }
            }
        };
        // Shows the scanning label and sets state 0 before the thread starts, so taps on the old
        // rows are ignored until the result arrives.
        showScanningState();
        loader.start();
    }

    /**
     * Runs on the main thread with the load's own list; the path bar is drawn first, then the
     * adapter's list is refilled and the saved row is applied before the redraw.
     */
    private void onFolderLoaded(List<File> folderFiles) {
        if (currentDir == null) {
            Log.e("secretsafefull.UI", "FileDialog.showFolderWithNewContent " + currentDir);
            return;
        }
        if (folderFiles == null) {
            Log.e("secretsafefull.UI", "FileDialog.showFolderWithNewContent not initialized!");
            return;
        }
        updatePathBar();
        files.clear();
        files.addAll(folderFiles);
        restoreScrollPosition();
        refreshListAdapter();
    }

    private void showErrorState() {
        topInfoView.setText(R.string.title_error);
        topInfoView.setVisibility(View.VISIBLE);
        pathScroller.setVisibility(View.INVISIBLE);
        // State 2 lets taps through again, since only state 0 blocks them in onListItemClick.
        state = 2;
    }

    private void showScanningState() {
        topInfoView.setText(R.string.browse_state_scanning);
        topInfoView.setVisibility(View.VISIBLE);
        pathScroller.setVisibility(View.INVISIBLE);
        state = 0;
    }

    /**
     * Stored under the absolute path, so reopening the same folder by any route finds it.
     */
    private void saveScrollPosition() {
        int pos = getListView().getFirstVisiblePosition();
        scrollPositions.put(currentDir.getAbsolutePath(), pos);
    }

    /**
     * Walks up until the parent is named ancestorName and returns the child under it; with no such
     * ancestor it climbs to the file with no parent, i.e. the root.
     */
    private File findAncestorNamed(File file, String ancestorName) {
        File parent = file.getParentFile();
        if (parent == null) {
            return file;
        }
        if (ancestorName.equals(parent.getName())) {
            return file;
        }
        return findAncestorNamed(parent, ancestorName);
    }

    protected abstract int getTitleResId();

    private File getSelected() {
        return selectedFile;
    }

    private File getCurrentDir() {
        return currentDir;
    }

    private int getListItemLayout() {
        return R.layout.file_item;
    }

    private int getOpenLayout() {
        return R.layout.file_open;
    }

    /**
     * From Android Q on, going up from ".../emulated/0" skips "emulated": "/storage/emulated/0"
     * gives "/storage". Returns null at the root.
     */
    private File getParentDir(File file) {
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "emulated".equals(parentFile.getName()) && "0".equals(file.getName())) {
            parentFile = parentFile.getParentFile();
        }
        return parentFile;
    }

    private int getPathPartLayout() {
        return R.layout.file_path_part;
    }

    /**
     * Any exception from the adapter, such as a position out of range, is logged and yields null,
     * like a missing item.
     */
    private File getItemAt(int position) {
        File item = null;
        try {
            item = ((FileListAdapter) getListAdapter()).getItem(position);
        }
        catch (Exception e) {
            Log.e("secretsafefull.UI", "FileDialog.getSelectedFile :", e);
        }
        if (item == null) {
            Log.e("secretsafefull.UI", "FileDialog.getSelectedFile: item not found for position " + position);
            return null;
        } else {
            return item;
        }
    }

    /**
     * Folders that no longer exist are dropped and the next entry is tried; returns null once the
     * stack is empty.
     */
    private File popHistory() {
        if (history.isEmpty()) {
            return null;
        }
        File popped = history.pop();
        if (popped.exists()) {
            return popped;
        }
        return popHistory();
    }

    /**
     * Compares by absolute path against the top only, so A, B, A can still be stored as three
     * entries.
     */
    private void pushHistory(File directory) {
        String path = directory.getAbsolutePath();
        if (!history.isEmpty() && history.peek().getAbsolutePath().equals(path)) {
            return;
        }
        history.push(directory);
    }

    /**
     * Returns whatever SessionTimeout.checkTimeout reports; onCreate skips the rest of its setup
     * when this is true after a restore.
     */
    private boolean checkAccess() {
        return SessionTimeout.checkTimeout(this, app);
    }

    private void onOkClicked(Activity activity, DialogInterface dialogInterface, int which) {
        SessionTimeout.recordAction(activity);
        dialogInterface.dismiss();
        // Dialog 101 is built once; removing it lets the next message show its own text.
        removeDialog(101);
        loadFolderContents();
    }

    private void showFolderContents(List<File> folderFiles) {
        onFolderLoaded(folderFiles);
    }

    /**
     * Enabling OK and filling the name field only happen here, so OK stays disabled until some
     * file has been tapped. The refresh redraws rows so the filter can mark the new selection.
     */
    void onFileSelected(final File file) {
        setSelectedFile(file);
        okButton.setEnabled(true);
        fileNameEdit.setText(file.getName());
        refreshListAdapter();
    }

    void setSelectedFile(File file) {
        selectedFile = file;
    }

    void showInfoDialog(String message) {
        dialogMessage = message;
        // Dialog 101 is built once; removing it lets this message show its own text.
        removeDialog(101);
        showDialog(101);
    }

    /**
     * Same steps as showInfoDialog: set the message, drop the built dialog 101, show it again.
     */
    void showInfoPopup(String message) {
        dialogMessage = message;
        removeDialog(101);
        showDialog(101);
    }

    /**
     * Path-part views are reused between folders; new ones are added only when the path has more
     * components than there are views, and each new view keeps the click index of its position
     * plus one. Ancestors are underlined and the current folder is bold, with the trailing space
     * outside the span: "/storage/emulated/0" shows "/storage " and "/emulated " underlined and
     * "/0 " bold. Unused views get empty text and are made invisible.
     */
    void updatePathBar() {
        String absPath = currentDir.getAbsolutePath();
        if ("/".equals(absPath)) {
            topInfoView.setText(R.string.browse_root_folders);
            topInfoView.setVisibility(View.VISIBLE);
            pathScroller.setVisibility(View.INVISIBLE);
        } else {
            String[] parts = absPath.split("/");
            int currentPathParts = pathLayout.getChildCount();
            if (currentPathParts < parts.length - 1) {
                for (int i = 1; i < parts.length - currentPathParts; i++) {
                    int currentIndex = currentPathParts + i;
                    View pathPart = inflater.inflate(getPathPartLayout(), null);
                    pathLayout.addView(pathPart);
                    pathPart.setOnClickListener((view) -> onPathPartClick(currentIndex, view));
                }
            }
            int childCount = pathLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                TextView view = (TextView) pathLayout.getChildAt(i);
                if (i < parts.length - 1) {
                    String part = "/" + parts[i + 1] + " ";
                    if (i < parts.length - 2) {
                        SpannableString spannableString = new SpannableString(part);
                        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length() - 1, 0);
                        view.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(part);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        view.setText(spannableString);
                    }
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setText("");
                    view.setVisibility(View.INVISIBLE);
                }
            }
            topInfoView.setText(currentDir.getAbsolutePath());
            // Scrolls to the right end so the deepest, current part stays visible on long paths.
            pathScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            pathScroller.setVisibility(View.VISIBLE);
            topInfoView.setVisibility(View.INVISIBLE);
        }
        // Set in both branches, so the root label also ends the scanning state.
        state = 1;
    }

    /**
     * Builds the path from the current folder and a typed name; returns null before any folder is
     * current.
     */
    File resolveChild(String filename) {
        if (getCurrentDir() != null) {
            return new File(getCurrentDir().getAbsoluteFile() + File.separator + filename);
        }
        return null;
    }

    /**
     * Walks back through the folder history; when it is empty the activity closes with
     * RESULT_CANCELED.
     */
    public void onBackPressed() {
        SessionTimeout.recordAction(this);
        File popped = popHistory();
        if (popped != null) {
            changeDirectory(popped, false);
        } else {
            finishWithFile(null);
        }
    }

    public void onClick(View view) {
        SessionTimeout.recordAction(this);
        int viewId = view.getId();
        if (viewId == R.id.control_browse_okButton) {
            // Passes the last tapped file, which can be null if none was tapped; finishWithFile
            // then cancels.
            onFileChosen(getSelected());
        } else if (viewId == R.id.control_browse_cancelButton) {
            finishWithFile(null);
        } else if (viewId == R.id.browse_up_leftIcon || viewId == R.id.browse_up_leftText1){
            navigateUp();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.setHomeEnabled(this, true);
        super.onCreate(savedInstanceState);

        // On a timeout none of the views or fields below are set up.
        if (SessionTimeout.isTimedOut(this)) {
            return;
        }
        if (savedInstanceState != null && checkAccess()) {
            return;
        }

        app = (SecretSafe) getApplication();

        UiUtils.setHomeAsUp(this, true);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        state = 0;
        setContentView(getOpenLayout());

        // Initialize references
        inflater = LayoutInflater.from(this);
        topInfoView = findViewById(R.id.control_browse_top_info);
        pathLayout = findViewById(R.id.control_browse_splitted_path);
        pathScroller = findViewById(R.id.control_browse_splitted_path_scroller);
        fileLabel = findViewById(R.id.control_browse_file_label);
        fileNameEdit = findViewById(R.id.control_browse_file_name);
        final ImageView upIcon = findViewById(R.id.browse_up_leftIcon);
        final TextView upText = findViewById(R.id.browse_up_leftText1);
        upIcon.setOnClickListener(this);
        upText.setOnClickListener(this);

        okButton = findViewById(R.id.control_browse_okButton);
        okButton.setEnabled(false);
        Button cancelButton = findViewById(R.id.control_browse_cancelButton);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        history = new Stack<>();
        scrollPositions = new HashMap<>();

        updateTitle();

        // A restored instance reopens the folder saved in onSaveInstanceState; a fresh start uses
        // the optional intent extra. If neither gives a readable folder, currentDir stays null and
        // each load returns at once.
        if (savedInstanceState != null) {
            String lastPath = savedInstanceState.getString("lastShownPath");
            if (lastPath != null) {
                setCurrentPath(lastPath);
            }
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("EXTRA_INITIAL_DIR")) {
                setCurrentPath(extras.getString("EXTRA_INITIAL_DIR"));
            }
        }

        setupContent();

        UiUtils.setSecureWindow(this);
    }

    /**
     * Builds from dialogMessage at creation time, which is why callers remove dialog 101 before
     * showing it again.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 101:
                return createInfoDialog(dialogMessage);
            case 100:
                return createErrorDialog(dialogMessage);
            default:
                return null;
        }
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        SessionTimeout.recordAction(this);
        // Get item content
        final File file = getItemAt(position);
        if (file == null) {
            return;
        }
        if (state == 0 /*SCANNING*/) {
            return;
        }
        // Folders open and are pushed onto history; files only become the selection and do not
        // finish the activity.
        if (file.isDirectory()) {
            changeDirectory(file, true);
        } else {
            onFileSelected(file);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        SessionTimeout.recordAction(this);
        if (menuItem.getItemId() == android.R.id.home) {
            // Leaves through home without setting a result, so the caller gets whatever result was
            // set last, by default RESULT_CANCELED.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    protected void onResume() {
        super.onResume();

        if (SessionTimeout.checkTimeout(this, app)) {
            return;
        }

        // Reloads on every resume, so the list reflects changes made while the activity was
        // paused.
        loadFolderContents();
    }

    /**
     * Saves the shown folder under the key that onCreate reads back.
     */
    protected void onSaveInstanceState(Bundle outState) {
        if (currentDir != null) {
            outState.putString("lastShownPath", currentDir.getAbsolutePath());
        }
    }

    protected void onStart() {
        super.onStart();

        if (SessionTimeout.finishIfTimedOut(this)) {
            return;
        }

        // The adapter and its backing list are built once per instance; later starts keep the
        // existing ones.
        if (getListAdapter() == null) {
            files = new ArrayList<>();
            FileSelectionFilter selectionFilter = new FileSelectionFilter() {
                @Override
                public boolean isSelected(File file) {
                    return file.equals(selectedFile);
                }

                @Override
                public boolean isAcceptable(File file) {
                    return acceptsFile(file);
                }
            };
            FileListAdapter listAdapter = new FileListAdapter(this, getListItemLayout(), files, selectionFilter);
            listAdapter.setNotifyOnChange(false);
            setListAdapter(listAdapter);
        }
    }

    /**
     * Subclasses may override this to act on OK before or instead of finishing.
     */
    protected void onFileChosen(File file) {
        finishWithFile(file);
    }

    void finishWithFile(File resultFile) {
        if (resultFile != null) {
            ResultInfo resultInfo = validateFile(resultFile);
            // On a failed check the message is shown and the activity stays open, so the user can
            // pick another file.
            if (! resultInfo.isSuccess()) {
                showInfoDialog(resultInfo.getMessage());
                setResult(RESULT_CANCELED);
                return;
            }
            Intent intent = new Intent();
            // The caller reads the chosen file's absolute path from the "result" extra.
            intent.putExtra("result", resultFile.getAbsolutePath());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
