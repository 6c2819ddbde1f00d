package com.dalletra.secretsafefull;

import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import app.support.NoteData;
import app.support.TextUtil;

import app.ui.UiUtils;

/**
 * Display class to show a note secret.
 */
public class Display_note extends SecretViewActivity<NoteData> {
	
	@Override
    protected int getLayoutId() {
        return R.layout.secret_display_note;
    }

	@Override
    protected Class getEditActivityClass() {
        return Editor_note.class;
    }

    @Override
	protected void bindSecretData(final NoteData secretData)
    {
        final TextView noteTV = findViewById(R.id.control_displayDialog_note);
        // The data must be a NoteData; any other secret type throws ClassCastException.
        final String note = secretData.getNote();
        //noinspection ConstantConditions
        if (noteTV != null) {
            // Empty notes are shown as a single space.
            if (TextUtil.isNotEmpty(note)) {
                noteTV.setText(note);
            } else {
                noteTV.setText(" ");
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
        final TextView noteTV =  findViewById(R.id.control_displayDialog_note);

        // Apply font and size
        noteTV.setTextAppearance(this, secretSafe.getMultiFontResource());
        // Links found in the note use the app accent color.
        noteTV.setLinkTextColor(UiUtils.ACCENT_COLOR);
        // Lets long notes scroll inside the view itself.
        noteTV.setMovementMethod(new ScrollingMovementMethod());
	}
}
