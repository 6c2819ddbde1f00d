package com.dalletra.secretsafefull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import app.crypto.CryptoProvider;
import app.crypto.PasswordTypes;
import app.crypto.RandomStrings;
import app.support.LoginData;
import app.support.SecretData;
import app.ui.UiUtils;

/************************************************************************
 * Editor for data type cleartext password.
 ************************************************************************/
public class Editor_up extends EditSecretActivity {

    /*======================================================================*
     * Constants
     *======================================================================*/

    private static final int DIALOG_TYPE_PASSWORD_GEN = 3;

    /*======================================================================*
     * Attributes
     *======================================================================*/

    /** The label for entering the "user name" or "identifier". */
    private TextView usernameView;

    /** The label for entering the "clear text" password. */
    private TextView passwordView;

    /** The label for entering an URL. */
    private TextView urlView;

    /** The currently active type of random password generator. */
    private int generatorType = 2;

    /** The type of random password generator selected in a dialog. */
    private int pendingGeneratorType = 2;

    /*======================================================================*
     * Private methods
     *======================================================================*/

    /**
     * Generates a new random password and displays it.
     */
    private void updatePassword() {
        // generatorType is the index of a password type. initForm keeps it within 0 to
        // PasswordTypes.count() - 1 before this can run.
        String password = RandomStrings.generate(this.generatorType);
        this.passwordView.setText(password);
    }

    /**
     * Called when user pushes the "generate" button.
     * @param v The button clicked.
     */
    private void onGenerateClick(final View v) {
        this.updatePassword();
    }

    /**
     * Called when user pushes "set" button for try to choose
     * a new generator.
     * @param v The view of button pushed.
     */
    private void onSetClick(final View v) {

        this.showDialog(DIALOG_TYPE_PASSWORD_GEN);

    }

    /**
     * Called when user pushes "clipboard" button for try to put password to clipboard.
     * @param v The view of button pushed.
     */
    private void onClipboardClick(final View v) {

        this.copyPasswordToClipboard();

    }

    /**
     * Called when user selects a new generator type in a dialog.
     * only stores the type locally (not permanent!).
     * @param dialog The dialog displayed.
     * @param which The item selected.
     */
    private void onGeneratorTypeSelected(final DialogInterface dialog, final int which) {

        // The choice is only held here. It becomes active and persistent when the dialog's OK
        // button calls saveGeneratorType.
        this.pendingGeneratorType = which;

    }

    /**
     * Called when user confirms a new generator type in a dialog.
     * Causes storing the changed type.
     * @param dialog The dialog displayed.
     * @param which The button clicked.
     */
    private void onGeneratorTypeConfirmed(final DialogInterface dialog, final int which) {

        this.saveGeneratorType();

    }

    /**
     * Stores a changed generator type in preferences.
     */
    private void saveGeneratorType() {

        // Preferences are written only when the choice actually differs, so confirming the current
        // type changes nothing.
        if (this.generatorType != this.pendingGeneratorType) {
            this.generatorType = this.pendingGeneratorType;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("preference_pwd_settings", this.generatorType);
            // apply() writes asynchronously. The in-memory generatorType is already updated above,
            // so the next generate uses the new type at once.
            editor.apply();
        }

    }

    /**
     * Copies the contents of the password field to the clipboard.
     */
    private void copyPasswordToClipboard() {

        CharSequence text = this.passwordView.getText();
        // The current field text is copied as shown, including an empty string when nothing was
        // entered or generated.
        UiUtils.copyToClipboard(this.secretSafe, this, text, R.string.alert_clipboard_copy_password);

    }

    /*======================================================================*
     * Overridden and overloaded methods
     *======================================================================*/

    /**
     * Clear type specific controls on form.
     */
    @Override
    protected void clearForm() {

        this.usernameView.setText("");
        this.passwordView.setText("");
        this.urlView.setText("");

    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_editor_up;
    }

    @Override
    protected void bindSecret(final long id, final byte[] data) {

        // The "up" tag selects the login-data format. On null the fields keep whatever they held
        // before, usually the cleared state.
        LoginData loginData = (LoginData)CryptoProvider.decodeSecret("up", data, id);
        if (loginData == null) {
            return;
        }
        this.usernameView.setText(loginData.getUser());
        this.passwordView.setText(loginData.getPassword());
        this.urlView.setText(loginData.getUrl());

    }

    @Override
    protected void initForm() {

        // Load widgets ...
        this.usernameView = this.findViewById(R.id.control_editDialog_user);
        this.passwordView = this.findViewById(R.id.control_editDialog_password);
        this.urlView = this.findViewById(R.id.control_editDialog_url);

        // Set up all change monitors ...
        this.usernameView.addTextChangedListener(this);
        this.passwordView.addTextChangedListener(this);
        this.urlView.addTextChangedListener(this);

        // Disable fancy keyboard helps for privacy ...
        if (UiUtils.SDK_AT_LEAST_O && SecretSafe.noPersonalizedLearning) {
            // Applied only on Android O and later when the app setting asks for it. setImeOptions
            // replaces the field's IME options with this single flag.
            this.usernameView.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            this.passwordView.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            this.urlView.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }

        // Make all fonts fit ...
        int singleFont = this.secretSafe.getEditorFontResource();
        // Title, user name and password share the single-line editor font. The URL gets the
        // multi-line font resource instead.
        this.titleInput.setTextAppearance(this, singleFont);
        this.usernameView.setTextAppearance(this, singleFont);
        this.passwordView.setTextAppearance(this, singleFont);
        this.urlView.setTextAppearance(this, this.secretSafe.getMultiFontResource());

        // Set up all buttons ...
        final Button passwordGenButton = this.findViewById(R.id.control_editDialog_pwdGenButton);
        // Layouts may omit any of these buttons, so each listener is attached only when its button
        // is present.
        if (passwordGenButton != null) {
            passwordGenButton.setOnClickListener(v -> this.onGenerateClick(v));
        }
        final Button setGenButton = this.findViewById(R.id.control_editDialog_pwdSetButton);
        if (setGenButton != null) {
            setGenButton.setOnClickListener(v -> this.onSetClick(v));
        }
        final Button clipboardButton = this.findViewById(R.id.control_editDialog_clipboardButton);
        if (clipboardButton != null) {
            clipboardButton.setOnClickListener(v -> this.onClipboardClick(v));
        }

        // Initialize the generator type values ...
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // No stored value means first use. The default type 2 is written so later starts find a
        // value.
        if (!sharedPref.contains("preference_pwd_settings")) {
            // Having no stored preference indicates first use. Store
            // default ...
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("preference_pwd_settings", this.generatorType);
            editor.apply();
        }
        else {
            // Use stored preference ...
            int type = sharedPref.getInt("preference_pwd_settings", this.generatorType);
            // A stored index outside 0 to count - 1 is reset to 2 and written back. For example,
            // with 4 types a stored 5 becomes 2.
            if (type < 0 || type >= PasswordTypes.count()) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                type = 2;
                editor.putInt("preference_pwd_settings", type);
                editor.apply();
            }
            this.generatorType = type;
        }

        // Focus goes to the user name only in edit mode, so a read-only view opens no keyboard.
        if (this.editMode) {
            this.usernameView.requestFocus();
        }

    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        switch (id) {

        case DIALOG_TYPE_PASSWORD_GEN:
            // A dialog shown via showDialog is built once and then reused. The preselected item is
            // generatorType as it stood at first creation.
            return UiUtils.createDialogBuilder(this, R.style.ActivityDialogWithSmallFont)
                .setSingleChoiceItems(R.array.entries_pwd_gen, this.generatorType,
                                      (dialog, which) -> this.onGeneratorTypeSelected(dialog, which))
                .setPositiveButton(R.string.alert_dialog_ok,
                                   (dialog, which) -> this.onGeneratorTypeConfirmed(dialog, which))
                .create();

        default:

            return super.onCreateDialog(id);

        }

    }

    @Override
    protected SecretData buildSecretData() {

        // All three fields are stored as plain strings, and an empty field gives an empty string,
        // not null.
        return new LoginData(this.usernameView.getText().toString(),
                             this.passwordView.getText().toString(),
                             this.urlView.getText().toString());

    }

    @Override
    protected String getNewItemLabel() {

        return this.getResources().getString(R.string.selection_type_up);

    }

} // Editor_up
