package com.dalletra.secretsafefull;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.support.NoteData;
import app.support.SecretData;

import app.crypto.CryptoProvider;
import app.ui.SessionTimeout;

/**
 * Editor class to enter a new note or edit an existing note.
 */

public class Editor_note extends EditSecretActivity
							  implements View.OnKeyListener
{
	/* Bindings to important field views */
	private EditText noteField;

    @Override
	protected int getLayoutId()
	{
		return R.layout.secret_editor_note;
	}
	
	/**
	 * Called when the user clears the form.
	 */
    @Override
	protected void clearForm()
	{
		noteField.setText("");
	}
	
	/*
	 * Fills form input views of the activity with record content.
	 */
	@Override
	protected void bindSecret(final long id, final byte[] blobData)
	{
		// A null result from decoding leaves the note field unchanged.
		final NoteData secretData = (NoteData) CryptoProvider.decodeSecret("note", blobData, id);
		if (secretData == null)
			return;
		noteField.setText(secretData.getNote());
	}
	
	
	/**
	 * Called to initialize all non-static local fields of the activity.
	 */
	@Override
	protected void initForm() 
	{
		noteField = findViewById(R.id.control_editDialog_note);
        // The activity itself receives the text change events.
        noteField.addTextChangedListener(this);
		// Apply font and size
		titleInput.setTextAppearance(this, secretSafe.getEditorFontResource());
        noteField.setTextAppearance(this, secretSafe.getMultiFontResource());
        // Key presses in the note count as activity for the session timeout.
        noteField.setOnKeyListener(this);
		// Set focus to notes field
        if (editMode) {
        	// Focus moves to the note only in edit mode.
        	noteField.requestFocus();
        }
	}
	
	/**
	 * Records the user action for the session timeout.
	 */
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		SessionTimeout.recordAction(this);
		// Returning false leaves the key to the normal handling; this only records activity.
		return false;
	}
	/**
	 * Builds a data object for the secret using information in the form.
	 */
	@Override
	protected SecretData buildSecretData() {
		// An empty note is saved as an empty string.
		return new NoteData(noteField.getText().toString());
	}

	/**
	 * Retrieves the user visible label for this record type.
	 *
	 * @return The user visible label for this record type.
	 */
	@Override
    protected String getNewItemLabel() {
		return getResources().getString(R.string.selection_type_note);
	}
}
