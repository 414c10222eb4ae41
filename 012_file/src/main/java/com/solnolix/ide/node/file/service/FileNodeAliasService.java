package com.solnolix.ide.node.file.service;

/**
 * Methods for {@link com.solnolix.ide.node.file.FileNodeAlias}.
 */

public interface FileNodeAliasService extends FileNodeService {
}
