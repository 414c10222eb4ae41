package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.service.Service;

/**
 * All supported methods for a content node.
 */

public interface ContentNodeService<P extends NodeServiceParams> extends IdeNodeService<P>, Service {
}
