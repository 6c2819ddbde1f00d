/*
 * Lets the user pick an existing readable file to open, optionally limited by a name regex from
 * the launching intent. The name field is disabled and only shows a default name. Selection goes
 * through acceptsFile, and validation accepts every file.
 */
package com.dalletra.secretsafefull.filedialog;

import android.os.BaseBundle;

import com.dalletra.secretsafefull.R;

import java.io.File;

import app.support.ResultInfo;

public class FileOpenDialog extends FileBrowseActivity {

    private String namePattern;

    /**
     * Setup UI for this dialog : Change caption, handle OK and CANCEL button.
     */
    @Override
    protected void setupContent() {
        fileLabel.setText(R.string.browse_file_open);

        fileNameEdit.setEnabled(false);
        final BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("EXTRA_FILE_NAME_PATTERN")) {
                namePattern = extras.getString("EXTRA_FILE_NAME_PATTERN");
            }
            if (extras.containsKey("EXTRA_DEFAULT_FILE_NAME")) {
                fileNameEdit.setText(extras.getString("EXTRA_DEFAULT_FILE_NAME"));
            }
        }
    }

    @Override
    protected void onFileSelected(final File file) {
        if (acceptsFile(file))
            super.onFileSelected(file);
    }

    @Override
    protected boolean acceptsFile(final File file) {
        // The pattern is tried before readability and must fit the whole name; a null pattern
        // skips it.
        if (namePattern != null && !file.getName().matches(namePattern)) {
            return false;
        }
        return file.canRead();
    }

    @Override
    protected ResultInfo validateFile(final File file) {
        return ResultInfo.EMPTY;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_file_select;
    }
}
