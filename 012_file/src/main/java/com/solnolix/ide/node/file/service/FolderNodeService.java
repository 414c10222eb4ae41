/*
 * Folder operations that a folder node service must supply on top of the common IdeNodeService
 * methods: refreshing a folder, adding files and subfolders, copying a file node into a folder,
 * renaming a node, and mapping a stored FileResource to a FileNode.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.io.FileResource;
import com.solnolix.service.Service;

import java.io.File;

/**
 * All supported methods for a folder object.
 */

public interface FolderNodeService<P extends NodeServiceParams> extends IdeNodeService<P>, Service {
  FolderNode refresh(FolderNode folder) throws Exception;
  FileResource addFile(FolderNode folder, String from, File file) throws Exception;
  boolean copy(FolderNode folder, FileNode file) throws Exception;
  FileNode getFileNode(FileResource file) throws Exception;
  String addFolder(FolderNode folder) throws Exception;
  String rename(IdeNode ideNode, String remoteName) throws Exception;
}
