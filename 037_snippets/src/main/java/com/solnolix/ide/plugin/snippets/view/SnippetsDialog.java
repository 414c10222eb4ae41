package com.solnolix.ide.plugin.snippets.view;

import com.solnolix.ide.plugin.snippets.controller.SnippetsControllerAdapter;
import com.solnolix.ide.plugin.snippets.model.CodeExample;

/**
 * Snippets dialog interface.
 *
 */
public interface SnippetsDialog {
    /**
     * Displays the dialog.
     *
     * @throws Exception an exception if any error occurred.
     */
    void display(SnippetsControllerAdapter snippetsControllerAdapter)
            throws Exception;

    /**
     * Closes the dialog.
     */
    void close();

    /**
     * Disposes the dialog and any related resources.
     */
    void dispose();

    /**
     * Adds a node to the tree.
     *
     * @param node     a node to add.
     * @param parentId id of the parent node
     */
    void addNode(CodeExample node, int parentId);

    /**
     * Refreshes currently selected node.
     */
    void refreshNode();

    /**
     * Selects the node
     *
     * @param node to select.
     */
    void selectNode(CodeExample node);

    /**
     * Deletes the selected node.
     */
    void deleteNode();

    /**
     * Shows confirmation message for cutting  the node.
     *
     * @param node a node to cut.
     */
    public void confirmCutNode(CodeExample node);

    /**
     * Shows confirmation message for deleting the node.
     *
     * @param node a node to delete.
     */
    public void confirmDeleteNode(CodeExample node);

    /**
     * Updates controls.
      */
    void updateControls();
}
