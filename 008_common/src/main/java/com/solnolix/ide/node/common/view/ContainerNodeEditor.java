package com.solnolix.ide.node.common.view;

import com.solnolix.ide.view.IdePanel;

/**
 * Editor of a container node: the node's children are listed in a table.
 */
public interface ContainerNodeEditor extends IdePanel {
    /**
     * Reloads the table of children from the node.
     */
    void updateTable();
}
