/*
 * Lets the user type the master key through an on-screen keypad of ten digit buttons plus OK,
 * cancel, delete and show/hide controls. A long press on a digit opens a popup row of extra
 * characters. Subclasses decide what to do with the key through submit and cancelInput, and they
 * can block setup through isBlocked and hook into start, resume and pause through the handle
 * methods. The OK, second OK and delete buttons are enabled only while the input is non-empty, and
 * onDigitClick, onDeleteClick, onTextChanged and onResume all keep that rule. onPause clears the
 * typed key. Each keypad action can vibrate briefly when a vibration duration is configured.
 */
package com.dalletra.secretsafefull;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ui.UiUtils;

/**
 * Base activity for entering the master key with a numeric keypad.
 */
public abstract class MasterKeyActivity extends Activity implements View.OnClickListener, View.OnKeyListener, TextWatcher {

    /**
     * Popup characters per digit, indexed by the digit itself: index 0 belongs to button 0, and so
     * on.
     */
    private static final String[] latinKeyLabels  = {"-/+", "#*?", "ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ"};
    /**
     * Cyrillic version of the same table, used when the resources are not the Latin set.
     */
    private static final String[] cyrillicKeyLabels  = {"-/+", "#*?", "АБВГ","ДЕЁЖЗ","ИЙКЛ","МНОП","РСТУ","ФХЦЧ","ШЩЪЫ", "ЬЭЮЯ"};

    TextView introView;
    EditText keyInput;
    SecretSafe secretSafe;
    Button[] numericButtons;
    private Button okButton;
    private Button okButton2;
    private ImageView deleteButton;
    private ImageView showButton;
    View[] actionViews;
    /**
     * Stays null when the vibration duration is 0 or less, which turns vibrate into a no-op.
     */
    private Vibrator vibrator;
    /**
     * No code in this class sets or shows this dialog.
     */
    ProgressDialog progressDialog;

    /* ====================================================================== */

    protected abstract int getIntroTextId();

    /* ====================================================================== */

    protected abstract void cancelInput();

    /* ====================================================================== */

    protected abstract void submit(boolean isViaEnterKey);

    /* ====================================================================== */

    private void onCancelClick(View source) {
        vibrate();
        // The subclass decides what cancelling means.
        cancelInput();
    }

    /* ====================================================================== */

    private  void onDeleteClick(View source) {
        CharSequence text = keyInput.getText();
        // Removes the last character and puts the cursor at the end again; for example "a1b"
        // becomes "a1" with the cursor at 2.
        if (text.length() > 0) {
            vibrate();
            int newLen = text.length() - 1;
            // setText also fires onTextChanged, which applies the same enable rule for the
            // buttons.
            keyInput.setText(text.subSequence(0, newLen));
            keyInput.setSelection(newLen);
            if (newLen == 0) {
                okButton.setEnabled(false);
                okButton2.setEnabled(false);
                deleteButton.setEnabled(false);
            }
        } else {
            // With nothing left to delete, the buttons are forced into their disabled state.
            okButton.setEnabled(false);
            okButton2.setEnabled(false);
            deleteButton.setEnabled(false);
        }
    }

    /* ====================================================================== */

    private void onToggleVisibility(View source) {
        final TransformationMethod transformationMethod = keyInput.getTransformationMethod();
        // The toggle follows the current transformation. A masked key becomes plain
        // visible-password text with the "hide" icon, and a plain one becomes masked again with
        // the "show" icon.
        if (transformationMethod instanceof PasswordTransformationMethod) {
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            keyInput.setInputType (inputType);
            keyInput.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            showButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.baseline_visibility_off_white));
            // The cursor is put at the end so that further keypad input continues after the last
            // character.
            keyInput.setSelection(keyInput.length());
        }
        else {
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            keyInput.setInputType(inputType);
            keyInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.baseline_visibility_white));
            keyInput.setSelection(keyInput.length());
        }
    }

    /* ====================================================================== */

    /**
     * Advanced key input
     */
    private  void onDigitClick(String digit, View source) {
        // Each tap appends its digit at the end, whatever the cursor position was.
        keyInput.append(digit);
        keyInput.setSelection(keyInput.length());

        vibrate();

        // The first character enables the delete and both OK buttons; later taps find them already
        // enabled.
        if (!deleteButton.isEnabled()) {
            deleteButton.setEnabled(true);
        }
        if (!okButton.isEnabled()) {
            okButton.setEnabled(true);
            okButton2.setEnabled(true);
        }
    }

    /* ====================================================================== */

    /**
     * Advanced key input
     */
    private boolean onDigitLongClick (Button numericButton, String extendedChars, View source) {
        // Returning true consumes the long press, so the short-click handler does not also add the
        // digit.
        showCharPopup (numericButton, extendedChars);
        return true;
    }

    /* ====================================================================== */


    /**
     * Advanced key input
     */
    private void onPopupCharClick(String c, PopupWindow popupWindow, View source) {
        // Adds the chosen character and closes the popup, so each long press adds at most one
        // character.
        keyInput.append(c);
        vibrate();
        popupWindow.dismiss();
    }

    /* ====================================================================== */

    /**
     * Advanced key input
     */
    private void showCharPopup(Button button, String letters) {

        int[] location = new int[2];

        button.getLocationOnScreen(location);

        // Each popup button is sized from the keypad button, giving the height three times the
        // weight of the width. For a button 120 high and 200 wide: (360 + 200) / 8 = 70.
        int hintButtonSize  = (button.getHeight() * 3 + button.getWidth()) / 8;
        // The gap is about 5% of the size and at least 1; for a size of 70 it is 70 / 20 + 1 = 4.
        int popupRowSpace   = hintButtonSize / 20 + 1;
        // One gap before each button plus a trailing gap. With 4 letters, a size of 70 and a gap
        // of 4: 4 * 74 + 4 = 300.
        int popupWidth      = letters.length() * (hintButtonSize + popupRowSpace) + popupRowSpace;
        // One row of buttons with a gap above and below: 2 * 4 + 70 = 78.
        int popupHeight     = 2 * popupRowSpace + hintButtonSize;
        PopupWindow popupWindow = new PopupWindow(this);

        // Create a new Linear Layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundColor(Color.WHITE);

        for (char lc : letters.toCharArray()) {

            String c = String.valueOf(lc);
            Button hintButton = new Button(this);
            hintButton.setLayoutParams(new ViewGroup.LayoutParams(hintButtonSize, hintButtonSize));
            hintButton.setText(c);
            hintButton.setBackgroundColor(Color.DKGRAY);
            hintButton.setTextColor(Color.WHITE);
            hintButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintButtonSize * 0.5f);
            hintButton.setOnClickListener(v -> onPopupCharClick(c, popupWindow, v));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(hintButtonSize, hintButtonSize);
            // A left, top and bottom margin for each button leaves the gaps counted in popupWidth
            // and popupHeight.
            params.setMargins(popupRowSpace, popupRowSpace, 0, popupRowSpace);
            layout.addView(hintButton, params);
        }

        popupWindow.setContentView(layout);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        // A focusable popup takes touches itself and closes when the user touches outside it.
        popupWindow.setFocusable(true);

        // Horizontal offset of popup - centered to button
        int dx = button.getWidth() / 2 - popupWidth / 2;

        // The popup is given a background drawable as well as the content view.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Calculate location of button, and display popup accordingly
        popupWindow.showAtLocation(button, Gravity.NO_GRAVITY, location[0] + dx, location[1] - popupHeight);
    }

    /* ====================================================================== */

    boolean isBlocked() {
        // Hook for subclasses: returning true stops onCreate right after super.onCreate, leaving
        // the views unset, which onResume then treats as not initialized.
        return false;
    }

    /* ====================================================================== */

    @Override
    public void onClick(View source) {
        vibrate();
        // Both OK buttons submit with isViaEnterKey false, while the Enter key in onKey passes
        // true.
        submit(false);
    }

    /* ====================================================================== */

    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);
        if (isBlocked()) {
            return;
        }

        secretSafe = (SecretSafe) getApplication();
        if (SecretSafe.vibrateDuration > 0) {
            // The service is fetched only when vibration is configured.
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        setContentView(R.layout.masterkey_input);
        introView = findViewById(R.id.control_masterkey_intro);
        introView.setText(getIntroTextId());
        keyInput = findViewById(R.id.control_masterkey_key);
        keyInput.setOnKeyListener(this);
        keyInput.addTextChangedListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The key screen uses UiUtils.setSecureWindow, as the edit and view screens do.
        UiUtils.setSecureWindow(this);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        float displayWidth = display.getWidth();
        float displayHeight = display.getHeight();
        float displayDensity = getResources().getDisplayMetrics().density;

        // Calculation button text size on screen
        int surfaceButtonSize = -1;
        float textSize = 12.0f;
        // Displays of 400 pixels in height or less keep the default layout, leaving the size at -1
        // and the text at 12. Portrait 1080x1920 at density 3 gives a button of 1920 / 6 = 320 and
        // text of 320 / 16.5 ≈ 19.4. Landscape 1920x1080 gives 1080 / 6.5 = 166 and text of 166 /
        // 12 ≈ 13.8.
        if (displayHeight > 400) {
            if (displayHeight > displayWidth) {
                surfaceButtonSize = (int) (displayHeight / 6.0f);
                textSize = surfaceButtonSize / (5.5F * displayDensity);
            } else {
                surfaceButtonSize = (int) (displayHeight / 6.5f);
                textSize = surfaceButtonSize / (4.0F * displayDensity);
            }
        }
        Log.i ("secretsafefull.UI", "Version=" + Build.VERSION.RELEASE + ", VersionSDK=" + Build.VERSION.SDK_INT + ", Model=\"" + UiUtils.deviceName() + "\"");
        Log.i ("secretsafefull.UI", "Density=" + displayDensity + ", Width/Height=" + displayWidth + "/" + displayHeight + ", Button Height/Text-Size=" + surfaceButtonSize + "/" + textSize);

        okButton = findViewById(R.id.control_masterkey_ok);
        okButton.setOnClickListener(this);
        okButton.setEnabled(false); // Not while no text entered
        okButton2 = findViewById(R.id.control_masterkey_ok2);
        okButton2.setOnClickListener(this);
        okButton2.setEnabled(false); // Like okButton; onResume keeps the two in the same state

        Button cancelButton = findViewById(R.id.control_masterkey_cancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        deleteButton = findViewById(R.id.control_masterkey_del);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));

        showButton = findViewById(R.id.control_masterkey_show);
        showButton.setOnClickListener(v -> onToggleVisibility(v));

        // Buttons are resized only when the computed size is above 48 pixels, so the -1 default
        // leaves the layout's sizes in place.
        if (surfaceButtonSize > 48) {
            okButton.setHeight(surfaceButtonSize);
            cancelButton.setHeight(surfaceButtonSize);
            okButton.setTextSize(textSize);
            cancelButton.setTextSize(textSize);
        }

        // No code in this class reads this array.
        actionViews = new View[] { okButton, okButton2, cancelButton, deleteButton };

        // Numeric keys
        numericButtons  = new Button[]{findViewById(R.id.control_numeric_0), findViewById(R.id.control_numeric_1),
                findViewById(R.id.control_numeric_2), findViewById(R.id.control_numeric_3), findViewById(R.id.control_numeric_4),
                findViewById(R.id.control_numeric_5), findViewById(R.id.control_numeric_6), findViewById(R.id.control_numeric_7),
                findViewById(R.id.control_numeric_8), findViewById(R.id.control_numeric_9) };

        for (int i = 0; i <= 9; i++) {

            Button numericButton = numericButtons[i];

            if (surfaceButtonSize > 48) {
                numericButton.setHeight(surfaceButtonSize);
                numericButton.setTextSize(textSize);
            }

            // Button i types its own index, so the order of numericButtons must match the digits 0
            // to 9.
            final String digit = Integer.toString(i);
            numericButton.setOnClickListener(v -> onDigitClick(digit, v));

            // The resource text of button 3 chooses the table: the Latin labels when it starts
            // with "D", otherwise the Cyrillic labels.
            final String extendedChars =
                    getResources()
                            .getString(R.string.button_numeric_3).startsWith("D") ?
                    latinKeyLabels[i] : cyrillicKeyLabels[i];

            numericButton.setOnLongClickListener(v -> onDigitLongClick(numericButton, extendedChars, v));
        }

        // A positive result opens the dialog whose id equals that result, and result 1 also swaps
        // in the intro text for a new key.
        int dbError = secretSafe.checkDatabaseVersion();
        if (dbError > 0) {
            if (dbError == 1) {
                introView.setText(R.string.control_label_masterkey_intro_new);
            }
            showDialog(dbError); // Open confirm dialogs
        }
    }

    /* ====================================================================== */

    @Override
    public boolean onKey(View source, int keyCode, KeyEvent event) {
        // Key-down events pass through, so the key is submitted once, on release.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false; // Only process event on ACTION_UP
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter or the D-pad center submits the key, and the event is consumed.
                submit(true);
                return true;
        }
        return false;
    }

    /* ====================================================================== */

    @Override
    protected void onPause() {
        super.onPause();
        // The typed key is wiped whenever the activity leaves the foreground; this also disables
        // the buttons through onTextChanged.
        keyInput.setText("");
        handlePause();
    }

    /* ====================================================================== */

    @Override
    protected void onResume()
    {
        super.onResume();
        // A subclass that returns true takes over the whole resume handling, including the
        // keyboard mode.
        if (handleResume()) {
            return; // The derived class handled the event
        }
        // The fields are null when onCreate stopped early, for example because isBlocked returned
        // true, and then the whole process is ended.
        if (secretSafe == null || deleteButton == null) {
            // Exit if the activity was not fully initialized
            System.exit(0);
        }
        else if (keyInput != null && keyInput.getText().length() > 0) {
            if (!deleteButton.isEnabled()) {
                deleteButton.setEnabled(true);
            }
            if (!okButton.isEnabled()) {
                okButton.setEnabled(true);
                okButton2.setEnabled(true);
            }
        }
        else {
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
            }
            if (okButton.isEnabled()) {
                okButton.setEnabled(false);
                okButton2.setEnabled(false);
            }
        }
        // The preference decides whether the soft keyboard opens along with the on-screen keypad.
        if (SecretSafe.showKeyboardOnStart) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /* ====================================================================== */

    @Override
    protected void onStart() {
        super.onStart();
        handleStart();
    }

    /* ====================================================================== */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Enables the OK and delete buttons only while the key is not empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The same rule applies whether the text changed through the keypad, the soft keyboard or
        // code.
        if (s.length() > 0) {
            if (!deleteButton.isEnabled()) {
                deleteButton.setEnabled(true);
            }
            if (!okButton.isEnabled()) {
                okButton.setEnabled(true);
                okButton2.setEnabled(true);
            }
        } else {
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
            }
            if (okButton.isEnabled()) {
                okButton.setEnabled(false);
                okButton2.setEnabled(false);
            }
        }
    }
    @Override
    public void afterTextChanged(Editable s) {
    }

    /* ====================================================================== */

    /**
     * Vibration using the legacy API or VibrationEffect (API &gt;= O)
     */
    private void vibrate() {
        if (vibrator != null) {
            // From API level O on, the VibrationEffect path is used.
            if (UiUtils.SDK_AT_LEAST_O) {
                vibrateOneShot();
            } else {
                vibrateLegacy();
            }
        }
    }

    /* ====================================================================== */

    @SuppressWarnings("deprecation")
    private void vibrateLegacy() {
        // Vibrates for the configured number of milliseconds.
        vibrator.vibrate(SecretSafe.vibrateDuration);
    }

    /* ====================================================================== */

    @TargetApi(Build.VERSION_CODES.O)
    private void vibrateOneShot() {
        long milliseconds = SecretSafe.vibrateDuration;
        VibrationEffect vibe =
                VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
        vibrator.vibrate(vibe);
    }

    /* ====================================================================== */

    boolean handleResume() {
        // Hooks for subclasses. handleResume's return value is the only one checked; onStart and
        // onPause ignore what the other two return.
        return false;
    }

    boolean handleStart() {
        return false;
    }

    boolean handlePause() {
        return false;
    }

}
