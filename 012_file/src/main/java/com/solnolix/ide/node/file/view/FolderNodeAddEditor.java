/*
 * Marker type for the folder-adding editor; it declares nothing beyond AddNodeEditor.
 */
package com.solnolix.ide.node.file.view;

import com.solnolix.ide.node.common.view.AddNodeEditor;

public interface FolderNodeAddEditor extends AddNodeEditor {

}
