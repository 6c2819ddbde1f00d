package com.dalletra.secretsafefull;

import android.widget.TextView;

import app.support.PinData;
import app.support.TextUtil;

import app.ui.UiUtils;

/**
 * Display class to show a pin/puk secret.
 */
public class Display_pin extends SecretViewActivity<PinData> {

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_pin;
    }

    @Override
    protected Class getEditActivityClass() {
        return Editor_pin.class;
    }

    @Override
    protected void bindSecretData(final PinData secretData)
    {
        final TextView pinTV = findViewById(R.id.control_displayDialog_pin);
        final TextView pukTV = findViewById(R.id.control_displayDialog_puk);
        final TextView infoTV = findViewById(R.id.control_displayDialog_info);
        // The data must be a PinData; any other secret type throws ClassCastException.
        final String pin = secretData.getPin();
        final String puk = secretData.getPuk();
        final String info = secretData.getInfo();
        //noinspection ConstantConditions
        if (pinTV != null) {
            // Each empty field is shown as a single space, independently of the others.
            if (TextUtil.isNotEmpty(pin)) {
                pinTV.setText(pin);
            } else {
                pinTV.setText(" ");
            }
        }
        //noinspection ConstantConditions
        if (pukTV != null) {
            if (TextUtil.isNotEmpty(puk)) {
                pukTV.setText(puk);
            } else {
                pukTV.setText(" ");
            }
        }
        //noinspection ConstantConditions
        if (infoTV != null) {
            if (TextUtil.isNotEmpty(info)) {
                infoTV.setText(info);
            } else {
                infoTV.setText(" ");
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
        final TextView pinTV  = findViewById(R.id.control_displayDialog_pin);
        final TextView pukTV  = findViewById(R.id.control_displayDialog_puk);
        final TextView infoTV = findViewById(R.id.control_displayDialog_info);

        // Apply font and size
        int style = secretSafe.getEditorFontResource();
        // PIN and PUK share the editor font, while the info text uses the multi-line font.
        pinTV.setTextAppearance(this, style);
        pukTV.setTextAppearance(this, style);
        infoTV.setTextAppearance(this, secretSafe.getMultiFontResource());
        // Only the info view gets the accent link color.
        infoTV.setLinkTextColor(UiUtils.ACCENT_COLOR);
    }

}
