/*
 * Service type for container folders, tied to a storage-specific params class.
 */
package com.solnolix.ide.node.common.service;

import com.solnolix.service.Service;

public interface ContainerFolderNodeService<P extends NodeServiceParams>
        extends IdeNodeService<P>, Service {
}
