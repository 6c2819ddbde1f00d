package com.dalletra.secretsafefull;

import android.widget.TextView;

import app.support.LinkData;
import app.support.TextUtil;

import app.ui.UiUtils;

/**
 * Display class to show a link secret.
 */
public class Display_link extends SecretViewActivity<LinkData> {

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_link;
    }

    @Override
    protected Class getEditActivityClass() {
        return Editor_link.class;
    }


    @Override
    protected void bindSecretData(final LinkData secretData)
    {
        final TextView linkTV = findViewById(R.id.control_displayDialog_link);
        // The data must be a LinkData; any other secret type throws ClassCastException.
        final String link = secretData.getLink();
        //noinspection ConstantConditions
        if (linkTV != null) {
            // Empty links are shown as a single space.
            if (TextUtil.isNotEmpty(link)) {
                linkTV.setText(link);
            } else {
                linkTV.setText(" ");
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
        final TextView linkTV = findViewById(R.id.control_displayDialog_link);

        // Apply font and size
        linkTV.setTextAppearance(this, secretSafe.getMultiFontResource());
        // Linked text uses the app accent color.
        linkTV.setLinkTextColor(UiUtils.ACCENT_COLOR);
    }

}
