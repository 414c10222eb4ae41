package com.solnolix.ui.common;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model over {@link InvisibleNode}s. While the filter is active, hidden nodes are left out of
 * the tree; other node types are always shown.
 */
public class InvisibleTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;

    private boolean _filterIsActive;

    /**
     * A model with the filter off.
     *
     * @param root root node.
     */
    public InvisibleTreeModel(final TreeNode root) {
        super(root);
    }

    /**
     * Turns the filter on or off. Call reload afterwards to update the tree.
     *
     * @param newValue true to hide invisible nodes.
     */
    public void activateFilter(final boolean newValue) {
        _filterIsActive = newValue;
    }

    @Override
    public Object getChild(final Object parent, final int index) {
        if (_filterIsActive && parent instanceof InvisibleNode)
            return ((InvisibleNode) parent).getChildAt(index, true);

        return super.getChild(parent, index);
    }

    @Override
    public int getChildCount(final Object parent) {
        if (_filterIsActive && parent instanceof InvisibleNode)
            return ((InvisibleNode) parent).getChildCount(true);

        return super.getChildCount(parent);
    }

    @Override
    public int getIndexOfChild(final Object parent, final Object child) {
        if (_filterIsActive && parent instanceof InvisibleNode && child instanceof TreeNode)
            return ((InvisibleNode) parent).getIndex((TreeNode) child, true);

        return super.getIndexOfChild(parent, child);
    }
}
