/*
 * Joins the file node editor with a text editor and adds setText, which takes the text, its parser
 * type and a parsable flag.
 */
package com.solnolix.ide.node.file.view;

import com.solnolix.ui.common.TextEditor;
import com.solnolix.util.lang.ParserType;

public interface FileNodeTextEditor extends FileNodeEditor, TextEditor {
    void setText(String txt, ParserType dataType, boolean parsable);
}
