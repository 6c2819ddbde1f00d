/*
 * Lets the user type a file name in the current browse directory, optionally limited by a name
 * regex from the intent. Each text change, and each directory change through updatePathBar,
 * resolves the typed name with resolveChild and makes it the selected file. OK is enabled only for
 * a non-empty name whose last path part fits the pattern.
 */
package com.dalletra.secretsafefull.filedialog;

import android.os.BaseBundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.dalletra.secretsafefull.R;

import java.io.File;

import app.support.ResultInfo;

public class FileSelectDialog extends FileBrowseActivity implements TextWatcher {

    private String namePattern;

    /**
     * Setup UI for this dialog : Change caption, handle OK and CANCEL button.
     */
    @Override
    protected void setupContent() {

        fileLabel.setText(R.string.browse_file_save);

        fileNameEdit.setEnabled(true);
        // The watcher is attached before setText("") so that call already runs onTextChanged and
        // turns OK off.
        fileNameEdit.addTextChangedListener(this);
        fileNameEdit.setText("");
        okButton.setEnabled(false);
        // See if we have some parameters from the caller
        final BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("EXTRA_DEFAULT_FILE_NAME")) {
                String fileName = extras.getString("EXTRA_DEFAULT_FILE_NAME");
                if (fileName != null && (fileName.trim().length() > 0)) {
                    setSelectedFile(resolveChild(fileName));
                    fileNameEdit.setText(fileName);
                    okButton.setEnabled(true);
                }
            }
        }
        // namePattern was still null when the default name's setText fired onTextChanged, so the
        // pattern has to be checked again here.
        if (extras != null) {
            if (extras.containsKey("EXTRA_FILE_NAME_PATTERN")) {
                namePattern = extras.getString("EXTRA_FILE_NAME_PATTERN");
                // OK stays on only if the default name set above fits the pattern.
                okButton.setEnabled(okButton.isEnabled() && acceptsFile(new File(fileNameEdit.getText().toString())));
            }
        }
    }

    @Override
    protected void onFileSelected(final File file) {
        if (acceptsFile(file))
            super.onFileSelected(file);
    }

    @Override
    protected void updatePathBar() {
        super.updatePathBar();
        /* Reset "selected file" to our own file with current filename proposal and current directory */
        setSelectedFile(resolveChild(fileNameEdit.getText().toString()));
    }

    @Override
    protected boolean acceptsFile(File file) {
        // Only the name part is matched, so moving to another directory never changes whether OK
        // is enabled.
        return namePattern == null || file.getName().matches(namePattern);
    }

    @Override
    protected ResultInfo validateFile(final File file) {
        return ResultInfo.EMPTY;
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // An emptied field turns OK off but leaves the last proposed file selected.
        if (s.length() > 0) {
            File proposed = resolveChild(s.toString());
            setSelectedFile(proposed);
            okButton.setEnabled(proposed != null && acceptsFile(proposed));
        } else {
            okButton.setEnabled(false);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_file_select;
    }

    /**
     * Only onTextChanged is used; the other TextWatcher callbacks are required by the interface
     * and do nothing.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }
}
