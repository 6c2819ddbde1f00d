package com.dalletra.secretsafefull;

import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.support.ContactData;
import app.support.SecretData;

import app.crypto.CryptoProvider;

/**
 * Editor class to enter a new contact.
 */

public class Editor_contact extends EditSecretActivity
{
	/**
	 * Whether to handle spinner selections (true), or to ignore them (false).
	 * This will be set in onPostResume.
	 */
	private boolean ready = false;

	/**
	 * A list of the contact type selections
	 */
	private List<Spinner> typeSpinners;
	/**
	 * A list of the contact field edits
	 */
	private List<EditText> fieldEdits;
	/**
	 * The spinner box with the additional contact fields to add
	 */
	private Spinner moreSpinner;

	/**
	 * A layout inflater
	 */
	private LayoutInflater inflater;

	/**
	 * The linear layout that will hold all newly added form fields.
	 */
	private ViewGroup fieldContainer;

	/**
	 * The number of fixed children in the linear layout before the first field row.
	 */
	private int fieldOffset;

	/**
	 * AutoLinkMask values
	 */
	private static final int[] autoLinkMasks = new int[] {
		Linkify.EMAIL_ADDRESSES,
		Linkify.EMAIL_ADDRESSES,
		Linkify.PHONE_NUMBERS,
		Linkify.PHONE_NUMBERS,
		Linkify.PHONE_NUMBERS,
		Linkify.PHONE_NUMBERS,
		Linkify.WEB_URLS,
		};

	@Override
    protected int getLayoutId()
	{
		return R.layout.secret_editor_contact;
	}
	
	/**
	 * Called when the user clears the form.
	 */
	@Override
	protected void clearForm()
	{
		// Clear all field values
		for (Iterator<EditText> it = fieldEdits.iterator(); it.hasNext(); ) {
			TextView nextField = it.next();
			nextField.setText("");
		}
	} 
	
	/*
	 * Initial prepare procedure of a new contact.
	 */
	@Override
	protected void onPrepare()
	{
		// A new contact starts with one empty row of the first field type.
		addField(0, 0, "");
	}
	
	/*
	 * Fills form input views of the activity with record content.
	 */
	@Override
	protected void bindSecret(final long id, final byte[] blobData)
	{
		// Spinner events fired while rows are rebuilt are ignored until onPostResume sets ready
		// again.
		ready = false;
		// A null result from decoding leaves the form without rows.
		final ContactData secretData = (ContactData) CryptoProvider.decodeSecret("contact",blobData, id);
		if (secretData == null)
			return;
		final String[] contact_field_ids = getResources().getStringArray(R.array.contact_field_ids);
		final String[] values = secretData.getFields();

		// Entries are read as type/value pairs; an odd trailing type is dropped, e.g. 5 entries
		// give 2 rows.
		for (int i = 0; i < values.length/2; i++) {
            String ct = values[i*2];
            String cv = values[i*2 + 1];

            int idx = -1;
            for (int j = 0; j < contact_field_ids.length; j++) {
                if (contact_field_ids[j].equals(ct)) {
                    idx = j;
                    break;
                }
            }
            if (idx != -1) {
                // idx is used as spinner position and as index into autoLinkMasks, so it must be
                // below 7.
                addField(i, idx, cv);
            }
        }
	} // bindSecret
	
	/**
	 * Called to initialize all non-static local fields of the activity.
	 */
    @Override
	protected void initForm()
	{
		// Cleared first so selections fired while the spinners are set up do not add or remove
		// rows.
		ready = false;
		inflater = LayoutInflater.from(this);
		typeSpinners = new ArrayList<>();
		fieldEdits   = new ArrayList<>();
		fieldContainer = findViewById(R.id.control_editDialog_layout);
		// Children already in the layout before any field row; row k sits at child fieldOffset +
		// k, e.g. offset 3 puts row 0 at child 3.
		fieldOffset = fieldContainer.getChildCount();

        moreSpinner = findViewById(R.id.control_editDialog_contact_field_more);
        // Position 0 of this spinner is the "More" entry; position n adds field type n - 1.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.contact_field_res_names_more, R.layout.spinner_textview);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        moreSpinner.setAdapter(adapter);
        moreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                // Routed through the static helper to the activity that owns the spinner.
                onMoreSpinnerSelected(Editor_contact.this, (Spinner)parent);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });


        // Apply font and size
        int editorFontRes = secretSafe.getEditorFontResource();
        titleInput.setTextAppearance(this, editorFontRes);

		// Set focus to title
		if (editMode) {
			titleInput.requestFocus();
		}
		// Let keyboard pop up
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/*
	 * Called after form post-initialization.
	 */
    @Override
	protected void onPostResume()
	{
		super.onPostResume();
		// Set only after resume, so selections made while the layout is being built are ignored.
		ready = true;
	}
	
	/**
	 * Builds a data object for the secret using information in the form.
	 */
    @Override
	protected SecretData buildSecretData()
	{
		final String[] contact_field_ids = getResources().getStringArray(R.array.contact_field_ids);
		// Two entries per row, type id then value; e.g. 3 rows give 6 entries.
		String attributes[] = new String[fieldEdits.size()*2];
		int pos = 0;
		for (int i = 0; i < fieldEdits.size(); i++) {
			final Spinner spinner = typeSpinners.get(i);
			// The spinner position indexes contact_field_ids, so the row spinner entries must
			// follow that array's order.
			final int spinnerIndex = spinner.getSelectedItemPosition();
            final String selectedType = contact_field_ids[spinnerIndex];
			final EditText editText = fieldEdits.get(i);
			// Empty values are kept, so a row without text is still saved with its type.
			final String editValue = editText.getText().toString();
			attributes[pos++] = selectedType;
			attributes[pos++] = editValue;
		}

		return new ContactData(attributes);
	}
	
	/**
	 * Retrieves the user visible label for this record type.
	 *
	 * @return The user visible label for this record type.
	 */
    @Override
    protected String getNewItemLabel()
	{
		return getResources().getString(R.string.selection_type_contact);
	}


    static void onMoreSpinnerSelected(Editor_contact activity, Spinner spinner) {
      activity.addFieldFromMore(spinner);
    }

    private void addFieldFromMore(final Spinner item) {
        /*
         * Ignore spinner events fired during initialization.
         */
        if (!ready) {
            // Ignore spinner events fired during initialization.
            return;
        }


        final int selection = item.getSelectedItemPosition();

        // 0 is the "More" item
        if (selection == 0) { // more
            return;
        }

        // Create a default layout for the new attribute
        addField(fieldEdits.size(), selection - 1, "");

        // Resetting to "More" lets the same entry be picked again; the event this fires stops at
        // the 0 check.
        moreSpinner.setSelection(0);
    }

    static void onFieldTypeChanged(Editor_contact activityContact, Spinner item, int number) {
        activityContact.removeField(item, number);
    }

    private void removeField(final Spinner item, final int number)
    {
        /*
         * Ignore spinner events fired during initialization.
         */
        if (!ready) {
            return;
        }

        final int selection = item.getSelectedItemPosition();

        // Not the delete item, return
        if (selection != item.getCount()-1) {
            // Only the last spinner entry removes the row; any other type change keeps it.
            return;
        }

        // Row numbers shift after earlier removals, so look up the current position
        final int index = typeSpinners.indexOf(item);
        // A spinner no longer in the list has already been removed.
        if (index < 0) {
            return;
        }

        typeSpinners.remove(index);
        // Both lists are removed at the same index to keep them aligned.
        fieldEdits.remove(index);

        // e.g. offset 2 and index 1 removes child 3.
        int idx = fieldOffset + index;

        fieldContainer.removeViewAt(idx);
    }

    private void addField(int number, int type, String content)
    {
        ViewGroup v = (LinearLayout) inflater.inflate(R.layout.secret_editor_contact_attribute, null);
        // Rows are appended at the end, matching their order in typeSpinners and fieldEdits.
        fieldContainer.addView(v);
        Spinner spinner = (Spinner) v.getChildAt(0);
        // type must be a valid position in the row spinner; ready is false during binding, so the
        // event this may fire is ignored.
        spinner.setSelection(type);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                onFieldTypeChanged(Editor_contact.this,(Spinner) parent, number);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        // typeSpinners and fieldEdits stay index-aligned: row k's spinner and edit share index k.
        typeSpinners.add(spinner);

        EditText editText = (EditText) v.getChildAt(1);
        editText.setTextAppearance(this, secretSafe.getEditorFontResource());
        editText.addTextChangedListener(this);
        // A null content leaves the edit empty.
        if (content != null) {
            editText.setText(content);
        }
        // type indexes autoLinkMasks, so it must be below 7.
        editText.setAutoLinkMask(autoLinkMasks[type]);
        // Focus moves to the newest row.
        editText.requestFocus();
        fieldEdits.add(editText);
    }

	
} // class Editor_contact
