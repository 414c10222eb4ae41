package com.solnolix.ide.node.file.service;

/**
 * Methods for images.
 */

public interface FileNodeImageService extends FileNodeService {
}
