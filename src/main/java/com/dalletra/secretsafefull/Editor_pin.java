package com.dalletra.secretsafefull;

import android.widget.TextView;

import app.support.PinData;
import app.support.SecretData;

import app.crypto.CryptoProvider;

/**
 * Editor class to enter a new pin entry.
 */

public class Editor_pin extends EditSecretActivity {

	/*
	 * Bindings to important field views.
	 */
	private TextView pinField;
	private TextView pukField;
	private TextView infoField;
	
	@Override
	protected int getLayoutId() {
		return R.layout.secret_editor_pin;
	}
	
	/**
	 * Called when the user clears the form.
	 */
	@Override
	protected void clearForm() {
		pinField.setText("");
		pukField.setText("");
		infoField.setText("");
	}

	/*
	 * Fills form input views of the activity with record content.
	 */
	@Override
	protected void bindSecret(final long id, final byte[] blobData) {
		// A null result from decoding leaves all three fields unchanged.
		final PinData secretData = (PinData) CryptoProvider.decodeSecret("pin",blobData, id);
		if (secretData == null)
			return;
		pinField.setText(secretData.getPin());
		pukField.setText(secretData.getPuk());
		infoField.setText(secretData.getInfo());
	}
	
	/**
	 * Called to initialize all non-static local fields of the activity.
	 */
	@Override
	protected void initForm() 
	{
		pinField  = findViewById(R.id.control_editDialog_pin);
		pukField  = findViewById(R.id.control_editDialog_puk);
		infoField = findViewById(R.id.control_editDialog_info);

        // The activity itself receives the text change events of all three fields.
        pinField. addTextChangedListener(this);
        pukField. addTextChangedListener(this);
        infoField.addTextChangedListener(this);

		// Apply font and size
		int editorFontRes = secretSafe.getEditorFontResource();
        titleInput.setTextAppearance(this, editorFontRes);
        // PIN and PUK share the editor font, while info uses the multi-line font.
        pinField.setTextAppearance(this, editorFontRes);
        pukField.setTextAppearance(this, editorFontRes);
        infoField.setTextAppearance(this, secretSafe.getMultiFontResource());

		// Set focus to pin field
        if (editMode) {
        	// Focus moves to the PIN only in edit mode.
        	pinField.requestFocus();
        }
	}
	
	/**
	 * Builds a data object for the secret using information in the form.
	 */
	@Override
	protected SecretData buildSecretData() {
		// Empty fields are saved as empty strings, in the order PIN, PUK, info.
		return new PinData(pinField.getText().toString(),
				           pukField.getText().toString(),
				           infoField.getText().toString());
	}
	
	/**
	 * Retrieves the user visible label for this record type.
	 *
	 * @return The user visible label for this record type.
	 */
	@Override
	protected String getNewItemLabel() {
		return getResources().getString(R.string.selection_type_pin);
	}
	
}
