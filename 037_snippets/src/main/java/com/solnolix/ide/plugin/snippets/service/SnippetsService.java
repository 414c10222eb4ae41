package com.solnolix.ide.plugin.snippets.service;

import com.solnolix.ide.plugin.snippets.model.CodeExample;
import com.solnolix.service.Service;

/**
 * Stores the snippet tree of each editor, identified by the editor id.
 */
public interface SnippetsService extends Service {
    /**
     * Loads the snippet tree.
     *
     * @param id the editor id
     * @return the root folder, or null when nothing is stored
     * @throws Exception if the store cannot be read
     */
    CodeExample populate(String id) throws Exception;

    /**
     * Stores the node with the tree it belongs to.
     *
     * @param id   the editor id
     * @param node the node
     * @return the stored node
     * @throws Exception if the store cannot be written
     */
    CodeExample persist(String id, CodeExample node) throws Exception;

    /**
     * Removes the node, with its sub-tree, from the store.
     *
     * @param id   the editor id
     * @param node the node
     * @throws Exception if the store cannot be written
     */
    void delete(String id, CodeExample node) throws Exception;
}
