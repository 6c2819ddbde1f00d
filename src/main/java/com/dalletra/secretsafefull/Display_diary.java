package com.dalletra.secretsafefull;

import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.util.Calendar;

import app.support.DiaryData;
import app.support.TextUtil;

import app.ui.UiUtils;

/**
 * Display class to show a diary secret.
 */
public class Display_diary extends SecretViewActivity<DiaryData> {

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_diary;
    }

    @Override
    protected Class getEditActivityClass() {
        return Editor_diary.class;
    }

    @Override
    protected void bindSecretData(final DiaryData secretData)
    {
        final TextView dateTV = findViewById(R.id.control_displayDialog_diary_date);
        final TextView textTV = findViewById(R.id.control_displayDialog_diary_text);
        // The data must be a DiaryData; any other secret type throws ClassCastException.
        final Calendar date = secretData.getDate();
        final String diaryText = secretData.getText();
        //noinspection ConstantConditions
        if (dateTV != null) {
            // A missing date is shown as a single space.
            if (date != null) {
                // DATE_FORMAT formats a Date, so the Calendar is converted with getTime().
                dateTV.setText(DiaryData.DATE_FORMAT.format(date.getTime()));
            } else {
                dateTV.setText(" ");
            }
        }
        //noinspection ConstantConditions
        if (textTV != null) {
            // Empty text is shown as a single space.
            if (TextUtil.isNotEmpty(diaryText)) {
                textTV.setText(diaryText);
            } else {
                textTV.setText(" ");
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
        final TextView textTV = findViewById(R.id.control_displayDialog_diary_text);

        // Apply font and size
        textTV.setTextAppearance(this, secretSafe.getMultiFontResource());
        // Links found in the text use the app accent color.
        textTV.setLinkTextColor(UiUtils.ACCENT_COLOR);
        // Lets long diary text scroll inside the view itself.
        textTV.setMovementMethod(new ScrollingMovementMethod());
    }

}
