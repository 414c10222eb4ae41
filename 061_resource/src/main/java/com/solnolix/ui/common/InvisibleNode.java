package com.solnolix.ui.common;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node that can be hidden. {@link InvisibleTreeModel} leaves hidden nodes out while its
 * filter is active; the plain child accessors still see every child.
 */
public class InvisibleNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private boolean _isVisible;

    /**
     * A visible node that allows children.
     *
     * @param userObject user object, may be null.
     */
    public InvisibleNode(final Object userObject) {
        this(userObject, true, true);
    }

    /**
     * @param userObject     user object, may be null.
     * @param allowsChildren true when the node may have children.
     * @param isVisible      true when the node is shown while the filter is active.
     */
    public InvisibleNode(final Object userObject, final boolean allowsChildren, final boolean isVisible) {
        super(userObject, allowsChildren);
        _isVisible = isVisible;
    }

    /**
     * Returns a child, counting only visible children when the filter is active.
     *
     * @param index          index among the counted children.
     * @param filterIsActive true to skip hidden children.
     * @return the child.
     */
    public TreeNode getChildAt(final int index, final boolean filterIsActive) {
        if (!filterIsActive)
            return getChildAt(index);

        int visibleIndex = -1;

        for (int i = 0; i < getChildCount(); i++) {
            if (isShown(getChildAt(i)) && ++visibleIndex == index)
                return getChildAt(i);
        }

        throw new ArrayIndexOutOfBoundsException("index " + index + " is not a visible child");
    }

    /**
     * Counts the children, only the visible ones when the filter is active.
     *
     * @param filterIsActive true to skip hidden children.
     * @return number of children.
     */
    public int getChildCount(final boolean filterIsActive) {
        if (!filterIsActive)
            return getChildCount();

        int count = 0;

        for (int i = 0; i < getChildCount(); i++) {
            if (isShown(getChildAt(i)))
                count++;
        }

        return count;
    }

    /**
     * Returns the index of a child, counting only visible children when the filter is active.
     *
     * @param child          the child.
     * @param filterIsActive true to skip hidden children.
     * @return the index, or -1 when the child is not counted.
     */
    public int getIndex(final TreeNode child, final boolean filterIsActive) {
        if (!filterIsActive)
            return getIndex(child);

        int visibleIndex = -1;

        for (int i = 0; i < getChildCount(); i++) {
            final TreeNode node = getChildAt(i);

            if (isShown(node)) {
                visibleIndex++;

                if (node == child)
                    return visibleIndex;
            }
        }

        return -1;
    }

    private static boolean isShown(final TreeNode node) {
        return !(node instanceof InvisibleNode) || ((InvisibleNode) node).isVisible();
    }

    /**
     * @return true when the node is shown while the filter is active.
     */
    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * @param visible true to show the node while the filter is active.
     */
    public void setVisible(final boolean visible) {
        _isVisible = visible;
    }
}
