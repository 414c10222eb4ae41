package com.solnolix.ide.node.common.view;

/**
 * Editor of a folder node that groups other nodes; its name can be edited and saved.
 */
public interface ContainerFolderNodeEditor extends ContainerNodeEditor {

}
