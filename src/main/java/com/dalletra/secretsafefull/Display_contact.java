package com.dalletra.secretsafefull;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.support.ContactData;
import app.support.TextUtil;

import app.ui.UiUtils;

/**
 * Display class to show a contact entry.
 */
public class Display_contact extends SecretViewActivity<ContactData> {

    /**
     * A layout inflater used to inflate the attribute rows.
     */
    private LayoutInflater inflater;
    /**
     * The resource id of the value text appearance.
     */
    private int textAppearanceId;
    /**
     * The linear layout that will hold all newly added form fields.
     */
    private LinearLayout attributeContainer;

    /**
     * Called when the SMS icon of a phone row has been clicked.
     */
    private void onSmsClick(final String number, final View v) {
        sendSms(number);
    }

    /**
     * Opens the SMS function for the given number. Shows a message if there is none.
     */
    private void sendSms(final String number) {
        // The sms: scheme plus the number lets whichever app handles it open a message.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("sms:" + number));
        try {
            // startActivity throws when no app handles the intent; the catch shows a toast instead
            // of ending the activity.
            startActivity(i);
        } catch (Exception e) {
            Log.e("secretsafefull.UI", "No SMS function.", e);
            Toast.makeText(this, getResources().getString(R.string.alert_no_sms), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_contact;
    }

    @Override
    protected Class getEditActivityClass() {
        return Editor_contact.class;
    }

    @Override
    protected void bindSecretData(final ContactData secretData)
    {
        // contact_field_ids and contact_field_res_names are parallel arrays: the index of a type
        // id also selects its label.
        String[] contact_field_ids = getResources().getStringArray(R.array.contact_field_ids);

        String values[] = secretData.getFields();

        // Fields alternate type and value; the bound length-1 drops a trailing unpaired type, e.g.
        // 5 entries give pairs at 0 and 2 only.
        for (int i = 0; i < values.length-1; i += 2) {
            final String ct = values[i];
            final String cv = values[i + 1];
            final String[] contact_field_res_names;

            // Types not found in contact_field_ids are skipped and get no row.
            int idx = -1;
            for (int j = 0; j < contact_field_ids.length; j++) {
                if (contact_field_ids[j].equals(ct)) {
                    idx = j;
                    break;
                }
            }
            if (idx != -1) {
                contact_field_res_names = getResources().getStringArray(R.array.contact_field_res_names);

                // Phone-like fields get a row with an SMS icon
                ViewGroup rowView;
                TextView label;
                TextView value;
                // Types starting with "m" or "p" get the phone row only if the trimmed value has
                // more than 3 characters, e.g. " 123 " stays a plain row.
                if (      (ct.startsWith("m") || ct.startsWith("p"))
                       && (cv != null && cv.trim().length() > 3)) {
                    rowView = (LinearLayout) inflater.inflate(R.layout.secret_display_contact_attribute_phone, null);
                    attributeContainer.addView(rowView);
                    View firstItem = rowView.getChildAt(0);
                    // Both shapes of the phone row layout are handled: label and icon nested in an
                    // inner layout, or all three as direct children.
                    if (firstItem instanceof LinearLayout) {
                        // Label and SMS icon share a nested layout
                        ViewGroup labelAttrSendSmsView = (LinearLayout) rowView.getChildAt(0);
                        label = (TextView) labelAttrSendSmsView.getChildAt(0);
                        value = (TextView) rowView.getChildAt(1);
                        ImageView sendSms = (ImageView) labelAttrSendSmsView.getChildAt(1);
                        //noinspection ConstantConditions
                        if (sendSms != null) {
                            // cv is final per pair, so each icon sends to its own row's number.
                            sendSms.setOnClickListener(view -> onSmsClick(cv, view));
                        }
                    } else {
                        // Label, value and SMS icon are direct children of the row
                        label = (TextView) firstItem;
                        value = (TextView) rowView.getChildAt(1);
                        ImageView sendSms = (ImageView) rowView.getChildAt(2);
                        //noinspection ConstantConditions
                        if (sendSms != null) {
                            sendSms.setOnClickListener(view -> onSmsClick(cv, view));
                        }
                    }

                } else {
                    rowView = (LinearLayout) inflater.inflate(R.layout.secret_display_contact_attribute, null);
                    attributeContainer.addView(rowView);
                    label = (TextView) rowView.getChildAt(0);
                    value = (TextView) rowView.getChildAt(1);
                }
                // The value font follows the editor font setting read in initViews.
                value.setTextAppearance(this, textAppearanceId);
                value.setLinkTextColor(UiUtils.ACCENT_COLOR);
                label.setText(contact_field_res_names[idx] + " : ");
                if (TextUtil.isNotEmpty(cv)) {
                    // Empty values are shown as a single space.
                    value.setText(cv);
                } else {
                    value.setText(" ");
                }
            }
        }
    } // bindSecretData

    /*
     * Called to initialize all non-static local fields of the activity.
     */
    @Override
    protected void initViews()
    {
        // Keep inflater for later
        inflater = LayoutInflater.from(this);
        // Find views targets in assigned layout
        attributeContainer = findViewById(R.id.control_displayDialog_contact_linear);

        // The content/value field font
        textAppearanceId = secretSafe.getEditorFontResource();
    }

} // class Display_contact
