package com.solnolix.ide.controller;

import com.solnolix.ide.node.IdeNode;

/**
 * Callback used to delete a node.
 */
public interface DeleteNodeCallback {
    /**
     * Method deleteNode
     * <p/>
     * Deletes the given node.
     *
     * @param node node to delete
     */
    void deleteNode(IdeNode node);
}
