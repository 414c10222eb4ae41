/*
 * Marker subtype of FolderNodeEditor, shared by the data, file and Sftp root folder editors.
 */
package com.solnolix.ide.node.file.view;

public interface RootFolderNodeEditor extends FolderNodeEditor {

}
