/*
 * Declares the actions shared by file node editors: preview, rename, refreshing labels and picking
 * a folder.
 */
package com.solnolix.ide.node.file.view;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;

public interface FileNodeEditor extends IdePanel {
    void preview();

    void rename();

    void updateLabels();

    /**
     * The folder is picked from the given model, and the chosen target goes to the callback.
     */
    void selectFolder(IdeModel model, NodeSelectorCallback newTargetCallback);
}
