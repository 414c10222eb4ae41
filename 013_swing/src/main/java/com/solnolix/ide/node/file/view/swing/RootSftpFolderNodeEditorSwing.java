package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.node.file.view.RootSftpFolderNodeEditor;

/**
 * Implements {@link RootSftpFolderNodeEditor}: the same fields as the FTP root editor.
 */
public class RootSftpFolderNodeEditorSwing extends RootFolderNodeEditorSwing implements RootSftpFolderNodeEditor
{
}
