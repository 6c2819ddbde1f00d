package com.dalletra.secretsafefull.filedialog;

import java.io.File;

/**
 * Lets the list adapter ask about selection and acceptance without depending on the activity.
 */
interface FileSelectionFilter {

    /**
     * Determines whether the specified file is the one currently selected by user.
     */
    boolean isSelected(File file);

    /**
     * Determines whether the specified file is accepted by the dialog.
     */
    boolean isAcceptable(File file);

}
