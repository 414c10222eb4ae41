/*
 * Declares a root folder node service that is both an IDE node service and a Service.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.service.Service;

public interface RootFolderNodeService<P extends NodeServiceParams> extends
        IdeNodeService<P>, Service {
}
