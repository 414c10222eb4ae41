/*
 * Adds to the file node editor a setter for an image passed as a plain Object.
 */
package com.solnolix.ide.node.file.view;

public interface FileNodeImageEditor extends FileNodeEditor {
    void setImage(Object img);
}
