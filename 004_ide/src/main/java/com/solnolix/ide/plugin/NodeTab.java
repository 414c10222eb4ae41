package com.solnolix.ide.plugin;

/**
 * What an app keeps for one node it shows in a tab (see {@link NodeManager}).
 */
public abstract class NodeTab {

    /**
     * Releases what the tab holds; called when its node is removed from the node manager.
     */
    public abstract void free();
}
