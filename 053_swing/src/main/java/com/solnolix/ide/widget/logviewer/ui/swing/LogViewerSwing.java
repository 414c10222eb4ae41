package com.solnolix.ide.widget.logviewer.ui.swing;

import com.solnolix.storage.StorageManager;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.util.Utils;

/**
 * LogViewerSwing is an UI for the viewing a log file.
 */

public class LogViewerSwing extends CodeEditorPanel {

    /**
     * @param name       base name, made unique with a UUID suffix
     * @param lang       language
     */

    public LogViewerSwing(final String name, final String lang) {
        // The UUID suffix keeps names distinct across viewers; line numbers and antialiasing
        // follow stored editor settings, off when unset.
        super(name + Utils.getUUIDName(), lang, null, null, StorageManager.instance().getBooleanProperty("codeeditor.showlinenumbers", false),
                false, true, true, StorageManager.instance().getBooleanProperty("codeeditor.useantialiasing", false), false, false);

        // Read-only, so the log shown cannot be edited.
        getCodeEditor().setEditable(false);
    }
}
