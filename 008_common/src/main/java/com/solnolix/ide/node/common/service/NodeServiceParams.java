package com.solnolix.ide.node.common.service;

import java.io.Serializable;

/**
 * Params which can be passed to IdeNodeService to populate
 * or persist node.
 */
public interface NodeServiceParams extends Serializable {

}
