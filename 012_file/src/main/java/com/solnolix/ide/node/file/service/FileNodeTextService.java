package com.solnolix.ide.node.file.service;

/**
 * Methods for text files.
 */

public interface FileNodeTextService extends FileNodeService {
}
