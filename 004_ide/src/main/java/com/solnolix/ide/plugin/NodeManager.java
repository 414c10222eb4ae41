package com.solnolix.ide.plugin;

import com.solnolix.ide.node.IdeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the nodes an app shows as tabs, in tab order, each with its {@link NodeTab}. The index of
 * a node is the index of its tab, and one node is current (the one of the selected tab).
 *
 * @param <N> node type
 * @param <T> tab type
 */
public abstract class NodeManager<N extends IdeNode, T extends NodeTab> {
    /**
     * The node of the selected tab, or null.
     */
    protected N _currentNode = null;

    /**
     * The tab of every node added.
     */
    protected Map<N, T> _mapping = new HashMap<N, T>();

    private final List<N> _nodes = new ArrayList<N>();

    private int _globalCounter = 0;

    /**
     * Appends the node with a new tab made by {@link #createNodeTab}; null is ignored.
     *
     * @param node the node
     * @throws Exception if the tab cannot be made; the node is not added then
     */
    public void addNode(final N node) throws Exception {
        if (node == null)
            return;

        final T tab = createNodeTab(node);

        _nodes.add(node);
        _mapping.put(node, tab);
    }

    /**
     * Makes the tab of a node being added.
     *
     * @param node the node
     * @return its tab
     * @throws Exception if the tab cannot be made
     */
    public abstract T createNodeTab(N node) throws Exception;

    /**
     * @return the node of the selected tab, or null
     */
    public N getCurrentNode() {
        return _currentNode;
    }

    /**
     * @return the tab of the current node, or null
     */
    public T getCurrentTab() {
        return _currentNode == null ? null : _mapping.get(_currentNode);
    }

    /**
     * @return a counter shared by all tabs of the app (used to give tabs distinct names)
     */
    public int getGlobalCounter() {
        return _globalCounter;
    }

    /**
     * Gives the node the app shows for an IDE node.
     *
     * @param ideNode an IDE node
     * @return the node to show, or null when the app shows nothing for it
     */
    public abstract N getNode(IdeNode ideNode);

    /**
     * @param index tab index
     * @return the node at the index, or null when out of range
     */
    public N getNode(final int index) {
        return index < 0 || index >= _nodes.size() ? null : _nodes.get(index);
    }

    /**
     * @param node a node
     * @return the index of the first node that {@link #isNode} matches, or -1
     */
    public int getNodeIndex(final N node) {
        if (node == null)
            return -1;

        for (int i = 0; i < _nodes.size(); i++) {
            if (isNode(_nodes.get(i), node))
                return i;
        }

        return -1;
    }

    /**
     * Tells whether a node kept here stands for the given one; the same instance by default.
     *
     * @param node   a node kept here
     * @param ideNode the node looked for
     * @return true when they match
     */
    public boolean isNode(final N node, final N ideNode) {
        return node == ideNode;
    }

    /**
     * Removes the node at the index and frees its tab; the current node is cleared when it is the
     * one removed.
     *
     * @param index tab index; out of range is ignored
     */
    public void removeNode(final int index) {
        if (index < 0 || index >= _nodes.size())
            return;

        final N node = _nodes.remove(index);
        final T tab = _mapping.remove(node);

        if (tab != null)
            tab.free();

        if (node == _currentNode)
            _currentNode = null;
    }

    /**
     * Makes the node the app shows for the IDE node current.
     *
     * @param ideNode an IDE node, or null to clear
     */
    public void setCurrentNode(final IdeNode ideNode) {
        _currentNode = ideNode == null ? null : getNode(ideNode);
    }

    /**
     * @param value the new value of the shared counter
     */
    public void setGlobalCounter(final int value) {
        _globalCounter = value;
    }
}
