package com.dalletra.secretsafefull;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.support.LoginData;
import app.support.TextUtil;

import app.ui.UiUtils;

/**
 * Display class to show a user and password secret.
 */

public class Display_up extends SecretViewActivity<LoginData> {

    /**
     * Holds what the next toggle will show: true means the next call shows the plain password,
     * false means the mask.
     */
    private boolean passwordVisible = false;

    /*
     * Special handlers for the U+P fields
     */

    /**
     * Called when the copy user button has been clicked.
     */
    private void onCopyUserClick(final View v)
    {
        copyUser();
    }

    /**
     * Called when the copy password button has been clicked.
     */
    private void onCopyPasswordClick(final View v)
    {
        copyPassword();
    }

    /**
     * Called when the password view has been clicked.
     */
    private void onPasswordClick(final View v)
    {
        togglePassword();
    }

    /**
     * Copies the current secret's password to clipboard.
     */
    private void copyPassword()
    {
        // Copies the password of the loaded secret, not the text currently shown, so masking does
        // not affect it.
        UiUtils.copyToClipboard(secretSafe, this, secretData.getPassword(), R.string.alert_clipboard_copy_password);
    }

    /**
     * Copies the current secret's user id to clipboard.
     */
    private void copyUser()
    {
        UiUtils.copyToClipboard(secretSafe, this, secretData.getUser(), R.string.alert_clipboard_copy_user);
    }

    /**
     * Constructs a masked password for display.
     */
    private String maskPassword(final int passwordLength)
    {
        final String maskedPasswordStdSized = "********************";
        // One asterisk per character, capped at 20, e.g. length 5 gives "*****" and length 30
        // gives 20 asterisks, so only the length up to 20 is revealed.
        return passwordLength < 20 ? maskedPasswordStdSized.substring(0, passwordLength) : maskedPasswordStdSized;
    }

    /**
     * Switches the password view between the readable and the masked password.
     */
    private void togglePassword()
    {
        final TextView passwordTV = findViewById(R.id.control_displayDialog_password);
        // Returns without changing the flag when the layout has no password view.
        if (passwordTV == null) {
            return;
        }
        final String password = secretData.getPassword();

        // Showing the plain password flips the flag to false so the next tap masks it again.
        if (passwordVisible) {
            if (TextUtil.isNotEmpty(password)) {
                passwordTV.setText(password);
            } else {
                passwordTV.setText(" ");
            }
            passwordVisible = false;
        } else {
            if (TextUtil.isNotEmpty(password)) {
                // The mask keeps the password length, up to 20.
                passwordTV.setText(maskPassword(password.length()));
            } else {
                passwordTV.setText(" ");
            }
            // Empty passwords show a single space in both states, but the flag still flips.
            passwordVisible = true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_up;
    }

    @Override
    protected Class getEditActivityClass() {
        return Editor_up.class;
    }

    @Override
    protected void bindSecretData(final LoginData secretData)
    {
        final TextView userTV = findViewById(R.id.control_displayDialog_user);
        final TextView urlTV  = findViewById(R.id.control_displayDialog_url);
        final String user = secretData.getUser();
        final String url  = secretData.getUrl();
        //noinspection ConstantConditions
        if (userTV != null) {
            if (TextUtil.isNotEmpty(user)) {
                userTV.setText(user);
            } else {
                userTV.setText(" ");
            }
        }
        //noinspection ConstantConditions
        if (urlTV != null) {
            if (TextUtil.isNotEmpty(url)) {
                urlTV.setText(url);
            } else {
                urlTV.setText(" ");
            }
        }
    }

    /*
     * Called to set up the views of the activity.
     */
    @Override
    protected void initViews()
    {
        // Find views targets in assigned layout
        final TextView userTV     = findViewById(R.id.control_displayDialog_user);
        final TextView passwordTV = findViewById(R.id.control_displayDialog_password);
        final TextView urlTV      = findViewById(R.id.control_displayDialog_url);
        final Button copyUserB     = findViewById(R.id.control_displayDialog_copyUser);
        final Button copyPasswordB = findViewById(R.id.control_displayDialog_copyPassword);

        // Apply font and size
        final int style = secretSafe.getEditorFontResource();
        userTV.setTextAppearance(this,     style);
        passwordTV.setTextAppearance(this, style);
        urlTV.setTextAppearance(this,    secretSafe.getMultiFontResource());
        urlTV.setLinkTextColor(UiUtils.ACCENT_COLOR);

        // Set method handlers
        copyUserB.setOnClickListener(view -> onCopyUserClick(view));
        copyPasswordB.setOnClickListener(view -> onCopyPasswordClick(view));
        // Tapping the password switches between plain and masked text.
        passwordTV.setOnClickListener(view -> onPasswordClick(view));
    }

    /**
     * Applies the global hide password setting to the password view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set to the opposite of the wanted view so the toggle lands on it: with
        // hidePassword set, the mask shows.
        this.passwordVisible = !SecretSafe.hidePassword;
        togglePassword();
    }
}
