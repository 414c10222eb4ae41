package com.solnolix.ide.node.common.view;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;

/**
 * Dialog that adds a new node under the current node of the IDE.
 */
public interface AddNodeEditor {
    /**
     * Shows the dialog for the new node.
     *
     * @param newNode              the node to add
     * @param ideControllerAdapter the IDE controller adapter
     * @throws Exception if the dialog cannot be built
     */
    void addNode(IdeNode newNode, IdeControllerAdapter ideControllerAdapter) throws Exception;

    /**
     * Closes the dialog and frees its resources.
     */
    void dispose();
}
