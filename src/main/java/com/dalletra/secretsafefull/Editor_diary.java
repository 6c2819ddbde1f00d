package com.dalletra.secretsafefull;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

import app.support.DiaryData;
import app.support.SecretData;

import app.crypto.CryptoProvider;
import app.ui.SessionTimeout;

/**
 * Editor class to enter a new diary entry.
 *
 */

public class Editor_diary extends EditSecretActivity
						  implements View.OnKeyListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DATEPICKER = 99;
	
	private Calendar selectedDate;
	private Button dateButton;
	private EditText textField;
	
	/*
	 * Special handlers for this editor
	 */

	/**
	 * Displays DatePicker.
	 */
	private void showDatePicker(final View button) {
		showDialog(DIALOG_DATEPICKER);
	}

	/**
	 * Set a new date field in the dialog
	 */
	private void setDate(Calendar date) {
		this.selectedDate = date;
		// The formatted date is shown on the date button; the title keeps the user's text.
		dateButton.setText(DiaryData.DATE_FORMAT.format(date.getTime()));
	}
	
	@Override
    protected int getLayoutId() {
		return R.layout.secret_editor_diary;
	}
	
	/**
	 * Called when the user clears the form.
	 */
	@Override
	protected void clearForm() {
		textField.setText("");
	}

	/*
	 * Fills form input views of the activity with record content.
	 */
	@Override
	protected void bindSecret(final long id, final byte[] blobData) {
		final DiaryData secretData = (DiaryData) CryptoProvider.decodeSecret("diary",blobData,id);
		// A null result from decoding leaves the form with the current date.
		if (secretData == null)
			return;
		this.selectedDate = secretData.getDate();
		// The record must carry a date; on load it is shown on the date button, while the title
		// keeps its stored text.
		dateButton.setText(DiaryData.DATE_FORMAT.format(this.selectedDate.getTime()));
		textField.setText(secretData.getText());
	}
	
	/**
	 * Called to initialize all non-static local fields of the activity.
	 */
	@Override
	protected void initForm() 
	{
		dateButton = findViewById(R.id.control_editDialog_diary_dateButton);
		dateButton.setOnClickListener((v) -> showDatePicker(v));
		dateButton.addTextChangedListener(this);
		textField = findViewById(R.id.control_editDialog_diary_text);
        textField.addTextChangedListener(this);
        // New entries default to the current date and time.
        setDate(Calendar.getInstance());
		// Apply font and size
        titleInput.setTextAppearance(this, secretSafe.getEditorFontResource());
        textField.setTextAppearance(this, secretSafe.getMultiFontResource());
        // Key presses in the text count as activity for the session timeout.
        textField.setOnKeyListener(this);
		// Set focus to text field
		textField.requestFocus();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DIALOG_DATEPICKER:
	    	// Calendar.MONTH is zero-based, as DatePickerDialog expects, e.g. March is 2.
	    	int year = selectedDate.get(Calendar.YEAR);
	    	int month = selectedDate.get(Calendar.MONTH);
	    	int day = selectedDate.get(Calendar.DAY_OF_MONTH);
	        return new DatePickerDialog(this, this, year, month, day);
	    }
	    // Other ids are the base class's dialogs.
	    return super.onCreateDialog(id);
	}	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar date = Calendar.getInstance();
    	// set() changes only year, month and day; the time of day from getInstance() stays.
    	date.set(year, monthOfYear, dayOfMonth);
		setDate(date);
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
		// Saves the last picked or loaded date, not the title text.
		return new DiaryData(selectedDate, textField.getText().toString());
	}
	
	/**
	 * Retrieves the user visible label for this record type.
	 *
	 * @return The user visible label for this record type.
	 */
	@Override
    protected String getNewItemLabel() {
		return getResources().getString(R.string.selection_type_diary);
	}
}
