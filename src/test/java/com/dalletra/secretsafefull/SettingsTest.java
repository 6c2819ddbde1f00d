/*
 * Robolectric tests that open the settings and help screens from the app's own menus and check
 * that each preference reaches the SecretSafe fields and statics it controls. A preference is
 * changed the way its dialog or check box would, so change listeners can veto a value. A second
 * test restarts the list to check the new sort order and the session timeout, then checks the
 * rules for setting and replacing the decoy password. The last test checks which help HTML is
 * loaded before login, after a real login and after a decoy login.
 */
package com.dalletra.secretsafefull;

import static com.dalletra.secretsafefull.SecretListTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.SessionTimeout;

/** PreferencesScreen and HelpWindow, reached from the app's own menus. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Preference preference(PreferencesScreen screen, String key) {
        // The settings fragment sits in the activity's content container, so preferences are found
        // through it by key.
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** What a preference's dialog or check box does with a new value. */
    private static boolean change(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // A listener returning false rejects the value, and nothing is stored, as with a real
        // preference.
        if (listener != null && !listener.onPreferenceChange(preference, value)) {
            return false;
        }
        // Any type other than a check box or list is treated as an edit text preference; other
        // types would fail the cast.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        } else if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else {
            ((EditTextPreference) preference).setText((String) value);
        }
        return true;
    }

    private static String help(Activity from) {
        HelpWindow help = TestApp.next(from, HelpWindow.class);
        // Returns the HTML the help WebView last loaded with a base URL.
        return shadowOf((WebView) help.findViewById(R.id.control_help_wv)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void everySettingTakesEffectAndTheDecoyCannotBeReplaced() {
        SecretSafe app = app();
        SecretList list = TestApp.firstStart();
        // Menu position 8 on the list opens the settings screen.
        PreferencesScreen screen = SecretListTest.open(list, 8, PreferencesScreen.class);
        // LinkedHashMap keeps insertion order, so preferences change in the listed order; each
        // supplier reads the current value after the change.
        Map<String, Supplier<Object>> effects = new LinkedHashMap<>();
        effects.put("preference_layout_sortOrder", () -> app.sortOrder);
        effects.put("preference_layout_listStyle", () -> app.listStyle);
        effects.put("preference_layout_editorFont", app::getEditorFontResource);
        effects.put("preference_layout_editorMultiFont", app::getMultiFontResource);
        effects.put("preference_common_destroyOnMaxAttempt", app::getMaxAttempts);
        effects.put("preference_common_clipboardTimeout", () -> SecretSafe.clipboardTimeout);
        effects.put("preference_common_vibrateForPassword", () -> SecretSafe.vibrateDuration);
        effects.put("preference_common_noPersonalizedLearning", () -> SecretSafe.noPersonalizedLearning);
        effects.put("preference_common_exitOnScreenOff", () -> app.exitOnScreenOff);
        effects.put("preference_common_showKeyboardOnStart", () -> SecretSafe.showKeyboardOnStart);
        effects.put("preference_common_clipboardOverwrite", () -> SecretSafe.clipboardOverwrite);
        effects.put("preference_layout_dontHideFromRecent", () -> SecretSafe.dontHideFromRecent);
        effects.put("preference_layout_useCategories", () -> SecretSafe.useCategories);
        effects.put("preference_layout_hidePassword", () -> SecretSafe.hidePassword);
        for (Map.Entry<String, Supplier<Object>> effect : effects.entrySet()) {
            Preference preference = preference(screen, effect.getKey());
            Object before = effect.getValue().get();
            // Check boxes are toggled; everything else is assumed to be a list and set to its last
            // entry value, which must differ from the current effect.
            if (preference instanceof CheckBoxPreference) {
                assertTrue(change(preference, !((CheckBoxPreference) preference).isChecked()));
            } else {
                CharSequence[] values = ((ListPreference) preference).getEntryValues();
                assertTrue(change(preference, values[values.length - 1].toString()));
            }
            assertNotEquals(effect.getKey(), before, effect.getValue().get());
        }
        // Case-insensitive descending sort by title, together with a 30-second session limit used
        // below.
        assertTrue(change(preference(screen, "preference_layout_sortOrder"), "title COLLATE NOCASE DESC"));
        assertTrue(change(preference(screen, "preference_common_timeoutLimit"), "30"));

        // Back on the list: the changed style restarts it, sorted the new way.
        list.onStop();
        list.onStart();
        SecretList restyled = TestApp.next(list, SecretList.class);
        // With descending case-insensitive order, the first row is the greatest of the three
        // sample titles under that comparison.
        assertEquals(Collections.max(Arrays.asList(app.getString(R.string.sample_note_title), app.getString(R.string.sample_up_title),
                app.getString(R.string.sample_pin_title)), String.CASE_INSENSITIVE_ORDER), SecretListTest.titles(restyled).get(0));
        // 31.5 seconds since the last action exceeds the 30-second limit, so resuming ends the
        // session and finishes the list.
        SessionTimeout.setLastActionTime(System.currentTimeMillis() - 31_500);
        restyled.onResume();
        assertTrue(restyled.isFinishing());

        // Records a fresh action so the settings screen is not treated as timed out.
        SessionTimeout.recordAction(list);
        assertTrue(change(preference(screen, "preference_fake_password"), "decoy1"));
        // Once a decoy is set, a new one is refused, on the same screen and on a reopened one,
        // with a dialog titled with dialog_title_fake_password.
        assertFalse(change(preference(screen, "preference_fake_password"), "other"));
        PreferencesScreen again = SecretListTest.open(list, 8, PreferencesScreen.class);
        assertFalse(change(preference(again, "preference_fake_password"), "other"));
        assertEquals(app.getString(R.string.dialog_title_fake_password),
                shadowOf((AlertDialog) TestApp.latestDialog()).getTitle().toString());
        assertEquals("decoy1", app.fakePassword);
        // Clearing with an empty value is accepted, after which a new decoy can be set.
        assertTrue(change(preference(again, "preference_fake_password"), ""));
        assertTrue(change(preference(again, "preference_fake_password"), "decoy2"));
    }

    @Test
    public void helpHidesItsRevelationBeforeLoginAndWithTheDecoy() {
        MasterKeyInput input = TestApp.launch();
        // Before login, the launcher's menu item 1 opens help whose page has a body but lacks the
        // START marker.
        shadowOf(input).clickMenuItem(1);
        String before = help(input);
        assertTrue(before.contains("<body"));
        assertFalse(before.contains("<!-- START -->"));

        SecretList list = TestApp.firstStart();
        // After a real login, the list's menu item 10 shows help containing the marker.
        shadowOf(list).clickMenuItem(10);
        assertTrue(help(list).contains("<!-- START -->"));

        SecretListTest.pref("preference_fake_password", "decoy1");
        // Logging in with the decoy opens an empty list, whose help again lacks the marker.
        SecretList decoy = TestApp.login("decoy1");
        assertEquals(0, decoy.getListAdapter().getCount());
        shadowOf(decoy).clickMenuItem(10);
        assertFalse(help(decoy).contains("<!-- START -->"));
    }
}
