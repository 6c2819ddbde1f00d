/*
 * Collects static helpers for the app's screens: API-level flags, action bar and menu item
 * settings, keyboard hiding, device checks and localized help pages. Clipboard copy, dialog
 * builders and the home-button toggle are forwarded to ClipboardHelper and ActionBarCompat. A help
 * page flows from localizeHelpFileName through readAssetText and, when a pattern is given,
 * removeFirstMatch, then into WebView.loadDataWithBaseURL. The caller's default_ text is used
 * whenever the asset cannot be opened or read.
 */
package app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dalletra.secretsafefull.R;
import com.dalletra.secretsafefull.SecretSafe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UiUtils {

    public static final int ACCENT_COLOR = Color.rgb(104, 0, 48); // dark red

    /**
     * Evaluated once when the class loads; each flag compares the running SDK level with the named
     * release.
     */
    public static final boolean SDK_AT_LEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; // 23
    public static final boolean SDK_AT_LEAST_N = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; // 24
    public static final boolean SDK_AT_LEAST_O = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; // 26
    public static final boolean SDK_AT_LEAST_T = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU; // 33

    public static void copyToClipboard(SecretSafe context, Activity activity, CharSequence value, int labelId) {
        ClipboardHelper.copyToClipboard(context, activity, value, labelId);
    }

    public static AlertDialog.Builder createDialogBuilder(Activity activity, int theme) {
        return ClipboardHelper.createDialogBuilder(activity, theme);
    }

    /**
     * Returns a new file name for an asset file according to the current used locale
     */
    private static String localizeHelpFileName(String fileNameWithoutExtension) {
        Locale currentLocale = Locale.getDefault();
        String languageIso3 = currentLocale.getISO3Language();
        String fileName;
        // Keys on the three-letter language code, so regional variants share one file. A German
        // locale turns help into help-de.html, and any unlisted language gets help.html.
        switch (languageIso3) {
            case "deu":
                fileName = fileNameWithoutExtension + "-de.html";
                break;
            case "spa":
                fileName = fileNameWithoutExtension + "-es.html";
                break;
            case "fra":
                fileName = fileNameWithoutExtension + "-fr.html";
                break;
            case "ita":
                fileName = fileNameWithoutExtension + "-it.html";
                break;
            case "nld":
                fileName = fileNameWithoutExtension + "-nl.html";
                break;
            case "por":
                fileName = fileNameWithoutExtension + "-pt.html";
                break;
            case "rus":
                fileName = fileNameWithoutExtension + "-ru.html";
                break;
            case "tur":
                fileName = fileNameWithoutExtension + "-tr.html";
                break;
            default:
                fileName = fileNameWithoutExtension + ".html";
                break;
        }
        return fileName;
    }

    // get a "manufacturer / device" string
    public static String deviceName() {
        String makeDevice = Build.MANUFACTURER;
        if (makeDevice == null) makeDevice = "?";
        String model = Build.MODEL;
        if (model == null) model = "?";
        // Missing build fields become ?, so the result always has the form manufacturer / model.
        return makeDevice + " / " + model;
    }

    /**
     * Returns the version code of this app.
     */
    public static int versionCode(Context context) {
        try {
            // Any exception from the package lookup is logged and yields 0.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return info.versionCode;
        } catch (Exception e) {
            Log.e("secretsafefull.UI", "Error retrieving version code", e);
            return 0;
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * return whether this is a Samsung device or not
     */
    static boolean isSamsungDevice() {
        final String manufacturer = Build.MANUFACTURER;
        // Lowercasing with Locale.US keeps the check independent of the device language. Any
        // manufacturer string containing samsung, in any letter case, matches.
        return (manufacturer != null && manufacturer.toLowerCase(Locale.US).contains("samsung"));
    }

    /**
     * reads the text "filename" from assets and returns a string
     *
     * @param context  context
     * @param fileName filename
     * @param default_ default if exception occurs
     * @return string
     */
    private static String readAssetText(Context context, String fileName, String default_) {
        InputStream is;
        try {
            is = context.getAssets().open(fileName);
        } catch (Exception e) {
            Log.e("secretsafefull.UI", "Error reading help", e);
            // An asset that cannot be opened yields default_ right away, so the finally block
            // below only runs with an open stream.
            return default_;
        }
        try {
            final int BUFFER_SIZE = 4096;
            ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFER_SIZE);
            byte[] data = new byte[BUFFER_SIZE];
            // Appends chunks of up to 4096 bytes until read reports no more data. The bytes are
            // decoded as UTF-8 only once, at the end, so a character split across two chunks is
            // still decoded whole.
            while (true) {
                int count;
                count = is.read(data);
                if (count <= 0) {
                    break;
                }
                os.write(data, 0, count);
            }
            return os.toString("utf-8");
        } catch (Exception e) {
            Log.e("secretsafefull.UI", "Error reading help", e);
            return default_;
        } finally {
            // Closing runs after both success and read failure. A failed close is only logged and
            // does not change the returned text.
            try {
                is.close();
            } catch (IOException e) {
                Log.w("secretsafefull.UI", "InputStream.close() failed.", e);
            }
        }
    }

    public static void loadHelp(WebView webView, String fileNameWithoutExtension, String default_) {
        loadHelpWithPattern(webView, fileNameWithoutExtension, default_, null);
    }

    public static void loadHelpWithPattern(WebView webView, String fileNameWithoutExtension, String default_, String pattern) {
        String content = default_;
        String fileName = localizeHelpFileName(fileNameWithoutExtension);
        try {
            // readAssetText already falls back to default_ on its own, so content starts as
            // default_ for exceptions raised outside it.
            content = readAssetText(webView.getContext(), fileName, default_);
        } catch (Exception e) {
            Log.e("secretsafefull.UI", "Error loading " + fileNameWithoutExtension, e);
        }
        if (pattern != null) {
            // The pattern is also applied to the fallback text when the asset could not be read.
            content = removeFirstMatch(content, pattern);
        }
        // The localized file name forms the base URL, and the encoding matches the UTF-8 decoding
        // used when reading.
        webView.loadDataWithBaseURL("file://" + fileName, content, "text/html", "utf-8", null);
    }

    public static void dismissSafely(Dialog dialog) {
        try {
            // Any exception from dismiss is logged as a warning instead of reaching the caller.
            dialog.dismiss();
        } catch (Exception badDialog) {
            Log.w("secretsafefull.UI", "Dialog dismiss for " + dialog + " failed!", badDialog);
        }
    }

    public static void setHomeAsUp(Activity activity, boolean showAsUp) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            // The home button is enabled in both cases; showAsUp only controls the up arrow.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(showAsUp);
        }
    }

    public static void setHomeEnabled(Activity activity, boolean enabled) {
        ActionBarCompat.setHomeEnabled(activity, enabled);
    }

    public static void setAlwaysShown(MenuItem item, boolean always) {
        // Both variants keep the item always in the bar; true also shows its title text.
        if (always) {
            ActionBarCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            ActionBarCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    public static void setIfRoom(MenuItem item, boolean ifRoom) {
        // Same scheme as setAlwaysShown, but the item appears only when the bar has room.
        if (ifRoom) {
            ActionBarCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            ActionBarCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Remove the seekMatch first occurrence from the response string
     **/
    private static String removeFirstMatch(String response, String seekMatch) {
        // seekMatch is a regular expression, and DOTALL lets . cross line breaks, so one match can
        // span several lines of HTML. Later matches stay in place.
        Pattern pattern = Pattern.compile(seekMatch, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(response);
        return matcher.replaceFirst("");
    }

    /**
     * Sets the app's theme; called before super.onCreate, so it applies to every view the activity
     * builds. Both list modes use AppTheme: its Holo action bar carries the home button that leaves
     * an open category when withCategories is set.
     */
    public static void applyTheme(Activity activity, boolean withCategories) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void setSecureWindow(Activity activity) {
        // FLAG_SECURE keeps the window out of screenshots and recent-app thumbnails. The
        // dontHideFromRecent setting skips it.
        if (!SecretSafe.dontHideFromRecent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
