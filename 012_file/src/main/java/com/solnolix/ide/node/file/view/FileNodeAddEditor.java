/*
 * Extends the add-node editor with getFile, which returns a File keyed by a String and may throw
 * any exception.
 */
package com.solnolix.ide.node.file.view;

import com.solnolix.ide.node.common.view.AddNodeEditor;
import com.solnolix.util.TypedKeyValue;

import java.io.File;

public interface FileNodeAddEditor extends AddNodeEditor {
    TypedKeyValue<String, File> getFile() throws Exception;
}
