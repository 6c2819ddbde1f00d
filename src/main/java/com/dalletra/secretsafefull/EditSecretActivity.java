/*
 * Base screen for creating or editing one secret, where subclasses supply the layout, the
 * secret-specific fields and the conversion between those fields and SecretData. onCreate reads
 * the intent: ACTION_EDIT with an "id" extra loads an existing item through loadSecret and
 * bindSecret, and any other action starts an empty item. The activity is the TextWatcher of the
 * title and category inputs, so typing sets the changed flag. Back, cancel and home then ask
 * through a confirm dialog, and onPause saves on its own while the flag is set. saveSecret
 * switches a new item into edit mode with its new id, so later saves update that same item rather
 * than creating another.
 */
package com.dalletra.secretsafefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.secretsafefull.ui.ErrorHandler;

import java.util.List;

import app.secrets.SecretItem;
import app.support.SecretData;
import app.support.TextUtil;
import app.ui.SessionTimeout;
import app.ui.UiUtils;

public abstract class EditSecretActivity extends Activity implements View.OnClickListener, TextWatcher {

    private static final int DLG_CONFIRM_DELETE = 1;
    private static final int DLG_CONFIRM_BACK   = 2;

    private AutoCompleteTextView categoryInput;
    TextView titleInput;
    /**
     * Set by afterTextChanged and cleared after a save, a delete, a discard and in onResume; it
     * decides whether leaving asks for confirmation and whether onPause saves.
     */
    private boolean changed = false;
    /**
     * Id of the item being edited, taken from the "id" extra (0 if that extra is missing) or from
     * the item returned by createItem after the first save.
     */
    private long secretId;
    boolean editMode;
    SecretSafe secretSafe;

    /* ====================================================================== */

    protected abstract int getLayoutId();

    /* ====================================================================== */

    protected abstract void bindSecret(long secretId, byte[] encryptedBytes);

    /* ====================================================================== */

    protected abstract void clearForm();

    /* ====================================================================== */

    protected abstract String getNewItemLabel();

    /* ====================================================================== */

    void onPrepare() {
    }

    /* ====================================================================== */

    protected abstract SecretData buildSecretData();

    /* ====================================================================== */

    protected abstract void initForm();

    /* ====================================================================== */

    @Override
    public void finish() {
        // The keyboard is hidden through whichever view still has focus; with no focused view
        // there is nothing to hide and finishing goes ahead.
        View view = getCurrentFocus();
        if (view != null) {
            UiUtils.hideKeyboard(this, view);
        }
        super.finish();
    }

    /* ====================================================================== */

    private boolean confirmDiscard() {
        // Returns true when the confirm dialog has been shown, in which case the caller must not
        // finish, because the dialog's buttons decide that later.
        if (changed) {
            showDialog (DLG_CONFIRM_BACK);
            return true;
        }
        return false;
    }

    /* ====================================================================== */

    private void clearFields() {
        // Setting the title to an empty string fires afterTextChanged, so this leaves changed set
        // to true.
        titleInput.setText("");
        clearForm();
    }

    /* ====================================================================== */

    private Dialog createConfirmDialog(final int kind) {
        // Both dialog kinds share one layout and differ only in the message and in what their
        // buttons do, which the static handlers pick by kind.
        Bundle dialogBundle = createDialogBundle (kind);
        String message = dialogBundle.getString("message");
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert_confirm_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes, (dialog, whichButton) -> onConfirmPositive(this, kind, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_no,  (dialog, whichButton) -> onConfirmNegative(this, kind, dialog, whichButton))
                .create();
    }

    /* ====================================================================== */

    private void deleteSecret() {
        secretSafe.deleteItem(secretId);
        // Without this reset, onPause would call saveSecret in edit mode and update the id that
        // was just deleted.
        changed = false;
        clearFields();
    }

    /* ====================================================================== */

    private void loadSecret() {
        // The item is read together with its encrypted payload, and the payload is handed
        // unchanged to the subclass through bindSecret.
        SecretItem secretItem = secretSafe.database.getSecretWithData(secretId);
        titleInput.setText(secretItem.title);
        // When categories are turned off, the category input stays empty and hidden.
        if (SecretSafe.useCategories) {
            categoryInput.setText(secretItem.categories);
        }
        bindSecret(secretItem.itemId, secretItem.encryptedData);
    }

    /* ====================================================================== */

    private Bundle createDialogBundle(int id) {
        Bundle bundle = new Bundle();
        switch (id) {
            case DLG_CONFIRM_DELETE:
                // The delete prompt names the item by its current title text, so it shows edits
                // the user has not saved yet.
                bundle.putString("message", String.format(getResources().getString(R.string.alert_confirm_delete), titleInput.getText()));
                break;
            case DLG_CONFIRM_BACK:
                bundle.putString("message", getResources().getString(R.string.alert_confirm_back_on_change));
                break;
            default:
                // Only the two dialog ids declared above are valid; any other id is a caller
                // error.
                throw new IllegalArgumentException ("getDialogBundle called with id " + id);
        }
        return bundle;
    }

    /* ====================================================================== */

    private static void onConfirmPositive (EditSecretActivity self, int kind, DialogInterface dialog, int whichButton) {
        // Tapping either button counts as user activity for the session timeout.
        SessionTimeout.recordAction (self);
        switch (kind) {
            case DLG_CONFIRM_DELETE:
                self.deleteSecret();
                self.clearFields();
                self.removeDialog (DLG_CONFIRM_DELETE);
                // clearFields fires afterTextChanged again, so the flag must be reset after it;
                // otherwise onPause would save the emptied form over the deleted id.
                self.changed = false;
                self.finish();
                break;
            case DLG_CONFIRM_BACK:
                // "Yes" on the back prompt means save and leave. If the save fails, saveSecret has
                // already reported the error and the activity stays open with the input kept.
                boolean success = self.saveSecret();
                self.removeDialog (DLG_CONFIRM_BACK);
                if (success) {
                    self.finish();
                }
                break;
            default: break;
        }
    }

    /* ====================================================================== */

    private static void onConfirmNegative (EditSecretActivity self, int kind, DialogInterface dialog, int whichButton) {
        SessionTimeout.recordAction (self);
        switch (kind) {
            case DLG_CONFIRM_DELETE:
                self.removeDialog (kind);
                break;
            case DLG_CONFIRM_BACK:
                // "No" on the back prompt discards the changes; clearing the flag first stops
                // onPause from saving them while the activity finishes.
                self.changed = false;
                self.removeDialog (DLG_CONFIRM_BACK);
                self.finish();
                break;
            default: break;
        }
    }

    /* ====================================================================== */

    private void onCancelClick(View source) {
        // With no unsaved changes the screen closes at once; otherwise the back prompt takes over.
        if (!confirmDiscard()) {
            finish();
        }
    }

    /* ====================================================================== */

    private boolean saveSecret () {
        // The subclass builds the data before the try block, so an exception thrown while building
        // it is not caught here.
        SecretData data = buildSecretData();
        try {
            // Line breaks are stripped and the text is trimmed, so an input of only spaces becomes
            // empty and is stored as null, meaning no category.
            String category = TextUtil.stripNewlines(categoryInput.getText().toString()).trim();
            if (category.length() == 0) {
                category = null;
            }
            if (editMode) {
                secretSafe.updateItem(secretId, titleInput.getText().toString(), category, data);
            } else {
                // createItem returns null when no further item can be added; the user then gets a
                // toast and the activity stays in create mode.
                SecretItem item = secretSafe.createItem(titleInput.getText().toString(), category, data);
                if (item == null) {
                    Toast.makeText(this, String.format(getResources().getString(R.string.alert_max_items_reached), 100000), Toast.LENGTH_LONG).show();
                } else {
                    // From here on, saves go through updateItem with the new id, so a later
                    // autosave in onPause does not create a second copy.
                    editMode = true;
                    secretId = item.itemId;
                }
            }
            // The flag is cleared in every path that gets this far, including the path where
            // createItem returned null.
            changed = false;
            return true;
        }
        catch (Throwable t) {
            // Any Throwable is caught and reported, and false tells the caller not to finish, so
            // the user's input is not lost.
            ErrorHandler.report (secretSafe, "Storage of secret failed", t);
            return false;
        }
    }

    /* ====================================================================== */

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit in a watched field resets the inactivity timer and marks the form as changed.
        SessionTimeout.recordAction(this);
        changed = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /* ====================================================================== */

    @Override
    public void onClick(View source) {
        // Handles the save button and, through onOptionsItemSelected, the save menu item: it saves
        // and then closes the screen.
        SessionTimeout.recordAction(this);
        saveSecret();
        finish();
    }

    /* ====================================================================== */

    @Override
    protected void onCreate(Bundle state) {
        // This is applied before super.onCreate, as UiUtils requires.
        UiUtils.setHomeEnabled(this, true);
        super.onCreate(state);
        // When the session has timed out, setup stops here and the fields stay null.
        if (SessionTimeout.isTimedOut(this)) {
            return; // Leave
        }

        secretSafe = (SecretSafe) getApplication();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        setContentView(getLayoutId());

        TextView categoryLabel  = findViewById(R.id.control_editDialog_category_label);
        categoryInput           = findViewById(R.id.control_editDialog_category);
        // Category suggestions appear after the first typed character.
        categoryInput.setThreshold(1);
        categoryInput.addTextChangedListener(this);

        titleInput = findViewById(R.id.control_editDialog_title);
        titleInput.addTextChangedListener(this);
        // From API level O on, the preference can ask the keyboard not to learn the typed titles.
        if (UiUtils.SDK_AT_LEAST_O && SecretSafe.noPersonalizedLearning) {
            titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }

        if (Intent.ACTION_EDIT.equals(action)) {
            editMode = true;
            // Defaults to 0 when the caller gave no id.
            secretId = intent.getLongExtra("id", 0L);
            setTitle (getText(R.string.title_edit));
        }
        else {
            editMode = false;
            setTitle (String.format(getResources().getString(R.string.title_create), getNewItemLabel()));
        }
        // initForm runs once the mode is known and before loadSecret, so the subclass views exist
        // when bindSecret fills them.
        initForm();

        if (!SecretSafe.useCategories) {
            categoryLabel.setVisibility(View.GONE);
            categoryInput.setVisibility(View.GONE);
        }
        else {
            categoryLabel.setVisibility(View.VISIBLE);
            categoryInput.setVisibility(View.VISIBLE);
            categoryInput.setTextAppearance(this, secretSafe.getEditorFontResource());
            final List<String> categories = secretSafe.getCategories();
            // Suggestions come from the categories the application already knows.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories);
            categoryInput.setAdapter(adapter);
        }

        View saveButton = findViewById(R.id.control_editDialog_saveButton);
        // A layout may leave out the save or cancel button; saving is also offered in the options
        // menu.
        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }
        View cancelButton = findViewById(R.id.control_editDialog_cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> onCancelClick(v));
        }

        if (Intent.ACTION_EDIT.equals(action)) {
            loadSecret();
        }
        else {
            String wantedCategory = null;
            if (SecretSafe.useCategories && extras != null) {
                // A caller can preset the category of a new item through this extra.
                wantedCategory = extras.getString("EXTRA_WANTED_CATEGORY");
                if (wantedCategory != null) {
                    categoryInput.setText(wantedCategory);
                }
            }
            onPrepare();
            // Focus goes to the first field the user still has to fill: the category if it is
            // shown and empty, otherwise the title.
            if (SecretSafe.useCategories && wantedCategory == null) {
                categoryInput.requestFocus();
            } else {
                titleInput.requestFocus();
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        UiUtils.setHomeAsUp(this, true);
        UiUtils.setSecureWindow (this);

        // A recreated activity takes back its last-action time, and falls back to now when the
        // bundle does not hold it.
        if (state != null) {
            // Restore the time of the last user action after the activity was recreated
            SessionTimeout.setLastActionTime(state.getLong("lastAction", System.currentTimeMillis()));
        }
    }

    /* ====================================================================== */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Both ids build the same kind of confirm dialog; any other id gives null.
        switch (id) {
            case DLG_CONFIRM_DELETE:
                // Create the confirmation dialog
                dialog = createConfirmDialog(id);
                break;
            case DLG_CONFIRM_BACK:
                dialog = createConfirmDialog(id);
                break;
            default: break;
        }
        return dialog;
    }

    /* ====================================================================== */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Delete is offered only for an item that already exists. Its order 0 places it before
        // save, which has order 1.
        if (editMode) {
            // Group 0, ItemId, Order
            MenuItem item = menu.add(0, Menu.FIRST + 0, 1, R.string.menu_save).setIcon(R.drawable.ic_menu_save_holo);
            UiUtils.setAlwaysShown(item, false);
            item = menu.add(0, Menu.FIRST + 3, 0, R.string.menu_delete).setIcon(R.drawable.ic_menu_discard_holo);
            UiUtils.setIfRoom(item, false);
        } else {
            MenuItem item = menu.add(0, Menu.FIRST + 0, 1, R.string.menu_save).setIcon(R.drawable.ic_menu_save_holo);
            UiUtils.setAlwaysShown(item, false);
        }
        return true;
    }

    /* ====================================================================== */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, not key repeats. When the prompt is shown, the event
        // is consumed so the system does not close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (confirmDiscard()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /* ====================================================================== */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SessionTimeout.recordAction(this);
        // FIRST+0 is save, FIRST+3 asks before deleting, and home behaves like cancel by asking
        // only when there are unsaved changes.
        switch (item.getItemId()) {
            case Menu.FIRST + 0:
                onClick(null);
                break;
            case Menu.FIRST + 1:
            case android.R.id.home:
                if (!confirmDiscard()) {
                    finish();
                }
                break;
            case Menu.FIRST + 2:
                clearFields();
                finish();
                break;
            case Menu.FIRST + 3:
                showDialog(DLG_CONFIRM_DELETE);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ====================================================================== */

    @Override
    protected void onPause() {
        super.onPause();
        // Unsaved edits are written whenever the activity leaves the foreground, for example on
        // switching apps or turning off the screen.
        if (changed) {
            saveSecret();
        }
    }

    /* ====================================================================== */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SessionTimeout.restoreState (this, savedInstanceState);
    }

    /* ====================================================================== */

    @Override
    protected void onResume() {
        super.onResume();
        // When the timeout check returns true, the method leaves at once and the changed flag
        // stays as it was.
        if (SessionTimeout.checkTimeout(this, secretSafe)) {
            return;
        }
        // Text set by code during onCreate, such as by loadSecret or the preset category, fired
        // the watcher; clearing the flag here means only the user's own edits count as changes.
        changed = false;
    }

    /* ====================================================================== */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SessionTimeout.saveState(this, outState);
    }

    /* ====================================================================== */

    @Override
    protected void onStart() {
        super.onStart();
        // The timeout is checked again each time the activity becomes visible.
        SessionTimeout.finishIfTimedOut(this);
    }
}
