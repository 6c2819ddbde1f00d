package com.dalletra.secretsafefull;

import android.widget.TextView;

import app.support.LinkData;
import app.support.SecretData;

import app.crypto.CryptoProvider;

/**
 * Editor class to enter a new link or edit an existing link.
 */

public class Editor_link extends EditSecretActivity {

    /* Bindings to important field views */
    private TextView linkField;

    @Override
    protected int getLayoutId() {
        return R.layout.secret_editor_link;
    }

    /**
     * Called when the user clears the form.
     */
    @Override
    protected void clearForm() {
        linkField.setText("");
    }

    /*
     * Fills form input views of the activity with record content.
     */
    @Override
    protected void bindSecret(final long id, final byte[] blobData) {
        // A null result from decoding leaves the link field unchanged.
        final LinkData secretData = (LinkData) CryptoProvider.decodeSecret("link", blobData, id);
        if (secretData == null) {
            return;
        }
        linkField.setText(secretData.getLink());
    }

    /**
     * Called to initialize all non-static local fields of the activity.
     */
    @Override
    protected void initForm() {
        linkField = findViewById(R.id.control_editDialog_link);
        // The activity itself receives the text change events.
        linkField.addTextChangedListener(this);
        final int editorFontRes = secretSafe.getEditorFontResource();
        titleInput.setTextAppearance( this,editorFontRes);
        // The title uses the editor font while the link uses the multi-line font.
        linkField.setTextAppearance( this,secretSafe.getMultiFontResource());
        // Focus moves to the link only in edit mode.
        if (editMode) {
            linkField.requestFocus();
        }
    }

    /**
     * Builds a data object for the secret using information in the form.
     */
    @Override
    protected SecretData buildSecretData() {
        // An empty field is saved as an empty string.
        return new LinkData(linkField.getText().toString());
    }

    /**
     * Retrieves the user visible label for this record type.
     *
     * @return The user visible label for this record type.
     */
    @Override
    protected String getNewItemLabel() {
        return getResources().getString(R.string.selection_type_link);
    }
}
