/*
 * Settings activity that shows the app's preference fragment in a secure window and guards the
 * fake-password entry. The fragment inflates the preferences, then calls back into the activity.
 * The activity either removes the fake-password entry, when the application flags a fake password
 * as used, or registers itself as that entry's change listener. Each onResume reloads the stored
 * fake password into a field, and onPreferenceChange compares new entries with it, showing an info
 * dialog and refusing a differing value. Session-timeout state is saved, restored and checked
 * across the lifecycle, and each menu selection records activity.
 */
package com.dalletra.secretsafefull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import app.ui.SessionTimeout;
import app.ui.UiUtils;

public class PreferencesScreen extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    /**
     * Id passed to showDialog; onCreateDialog returns null for any other id.
     */
    private static final int DIALOG_FAKEPASSWORD = 1;

    private SecretSafe secretSafe;
    /**
     * Stored fake password that new entries are checked against; null when none is stored or it is
     * blank. It is reset in onResume and updated when a change is accepted.
     */
    private String     fakePassword;

    // --- Constructor

    public PreferencesScreen()
    {
    }

    // --- Methods

    /**
     * When a fake password is already in use, the menu entry will be removed,
     * otherwise this screen listens for changes of the entry.
     *
     * @param screen             the preferences screen
     * @param preferenceCategory the preference category
     * @param preferenceObject   the preference menu entry
     */
    static void configurePreference(final PreferencesScreen screen,
                                 final PreferenceCategory preferenceCategory,
                                 final EditTextPreference preferenceObject)
    {
        // Static bridge that lets the nested fragment reach the private configuration method.
        screen.configureFakePasswordPreference(preferenceCategory, preferenceObject);
    }

    private void showPreferencesFragment()
    {
        final PreferencesFragment preferencesFragment = new PreferencesFragment();
        // The screen must be set before the commit, because the fragment's onCreate reads it; with
        // a null screen the fake-password entry is left unconfigured.
        preferencesFragment.setScreen(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, preferencesFragment).commit();
    }

    private static void dismissDialog(final DialogInterface dialog, @SuppressWarnings("unused") int which
    )
    {
        dialog.dismiss();
    }

    private void configureFakePasswordPreference(
            PreferenceCategory preferenceCategory,
            EditTextPreference preferenceObject)
    {
        // When the flag is set, the entry is removed only if both the category and the entry were
        // found.
        if (((SecretSafe) getApplication()).fakePasswordUsed)
        {
            if (preferenceCategory != null && preferenceObject != null)
            {
                preferenceCategory.removePreference(preferenceObject);
            }
        }
        else
        {
            preferenceObject.setOnPreferenceChangeListener(this);
        }
    }

    // --- Override PreferenceActivity

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        UiUtils.setHomeEnabled(this, true);
        super.onCreate(savedInstanceState);

        // On timeout, onCreate returns before secretSafe is assigned and before any fragment is
        // shown.
        if (SessionTimeout.isTimedOut(this))
        {
            return;
        }

        UiUtils.setHomeAsUp(this, true);

        secretSafe = (SecretSafe) getApplication();
        showPreferencesFragment();
        UiUtils.setSecureWindow(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id)
    {
        if (id != DIALOG_FAKEPASSWORD)
        {
            return null;
        }
        // Through the showDialog mechanism this dialog is built the first time the id is shown and
        // then reused; OK only dismisses it.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_title_fake_password)
                .setMessage(R.string.dialog_message_fake_password)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> {
                    dismissDialog(dialog, which);
                })
                .create();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        SessionTimeout.recordAction(this);

        switch (item.getItemId())
        {
            // Item id 1 is handled like the home button: both close the activity.
            case 1:
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This method is called, if a preference menu element is changed. The listener is only set
     * on the fake password preference. A non-empty new value that differs from the already
     * configured fake password is rejected.
     * @param preference the preference menu entry
     * @param newValue the new value, contains the entered new password
     * @return false, if a fake password is configured and the new value is a different non empty password,
     *         true otherwise
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference instanceof EditTextPreference)
        {
            // With "abc" stored, entering "xyz" shows the dialog and returns false, so the stored
            // value stays "abc". Entering "abc" or an empty string is accepted, and so is any
            // value when nothing is stored. A whitespace-only value such as "  " has a non-zero
            // length, so it is rejected when it differs.
            if (fakePassword != null)
            {
                String passwordValue = (String) newValue;
                if (passwordValue != null && passwordValue.length() > 0)
                {
                    if (!fakePassword.equals(passwordValue))
                    {
                        showDialog(DIALOG_FAKEPASSWORD);
                        return false;
                    }
                }
            }
            // The accepted value becomes the one later changes are checked against, as in onResume.
            String acceptedValue = (String) newValue;
            // A blank accepted value leaves the field null, so the next entry is accepted without
            // comparison.
            fakePassword = acceptedValue != null && acceptedValue.trim().length() > 0 ? acceptedValue : null;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Session-timeout state is restored after the framework restores its own state.
        SessionTimeout.restoreState(this, state);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume()
    {
        super.onResume();
        if (SessionTimeout.checkTimeout(this, secretSafe)) {
            return;
        }
        // Cleared first so that a value from an earlier resume does not remain when the entry is
        // missing or blank, or when a fake password is flagged as used.
        fakePassword = null;
        if (!secretSafe.fakePasswordUsed) {
            // The cast assumes the fragment added by showPreferencesFragment is in the content
            // container.
            EditTextPreference fakePasswordPreference = (EditTextPreference) ((PreferenceFragment) getFragmentManager()
                    .findFragmentById(android.R.id.content)).findPreference("preference_fake_password");
            if (fakePasswordPreference != null) {
                String fakePasswordPreferenceValue = fakePasswordPreference.getText();
                if (fakePasswordPreferenceValue != null && fakePasswordPreferenceValue.trim().length() > 0) {
                    this.fakePassword = fakePasswordPreferenceValue;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the session-timeout state alongside the framework state so onRestoreInstanceState
        // can bring it back.
        SessionTimeout.saveState(this, outState);
    }

    // --- Static class

    public static class PreferencesFragment extends PreferenceFragment
    {
        /**
         * Set only by showPreferencesFragment; stays null when the fragment is created without
         * that call.
         */
        PreferencesScreen screen;

        void setScreen(PreferencesScreen screen)
        {
            this.screen = screen;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The preferences must be inflated before findPreference can return the category and
            // entry.
            addPreferencesFromResource(R.xml.preferences);

            if (screen != null)
            {
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("preferenceCategory_common");
                EditTextPreference preferenceObject = (EditTextPreference) findPreference("preference_fake_password");

                // A missing category or entry is passed through as null.
                configurePreference(screen, preferenceCategory, preferenceObject);

            }
        }
    }
}
