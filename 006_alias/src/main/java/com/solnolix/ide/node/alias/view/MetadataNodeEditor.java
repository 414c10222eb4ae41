package com.solnolix.ide.node.alias.view;

import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ui.common.TextEditor;

/**
 * An {@link IdePanel} that is used to view
 * or edit a {@link com.solnolix.ide.node.alias.MetadataNode}.
 *
 */
public interface MetadataNodeEditor extends IdePanel, DataSetTable, TextEditor
{

    /**
     * Lets callers query this capability without knowing the concrete editor.
     */
    public boolean supportsConcurrent();
}
