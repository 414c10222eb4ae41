/*
 * Adds a rename action to the container node editor for folder nodes.
 */
package com.solnolix.ide.node.file.view;

import com.solnolix.ide.node.common.view.ContainerNodeEditor;

public interface FolderNodeEditor extends ContainerNodeEditor {
    void rename();
}
