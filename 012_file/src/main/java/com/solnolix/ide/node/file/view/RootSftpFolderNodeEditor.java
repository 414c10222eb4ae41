/*
 * Marker type for the root Sftp folder editor; it declares nothing beyond RootFolderNodeEditor.
 */
package com.solnolix.ide.node.file.view;

public interface RootSftpFolderNodeEditor extends RootFolderNodeEditor {

}
