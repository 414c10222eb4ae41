package com.solnolix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a simple tree: a folder holds other nodes, an item holds none.
 */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Type of a node that holds other nodes. */
    public static final int FOLDER_TYPE = 0;

    /** Type of a leaf node. */
    public static final int ITEM_TYPE = 1;

    private int _type = FOLDER_TYPE;
    private TreeNode _parent;
    private final List<TreeNode> _children = new ArrayList<TreeNode>();

    /**
     * @return FOLDER_TYPE or ITEM_TYPE.
     */
    public int getType() {
        return _type;
    }

    public void setType(final int type) {
        _type = type;
    }

    /**
     * @return the parent node, null for the root.
     */
    public TreeNode getParent() {
        return _parent;
    }

    /**
     * @return the children in order; the live list.
     */
    public List<TreeNode> getChildren() {
        return _children;
    }

    /**
     * Adds a child at the end and makes this node its parent.
     */
    public void add(final TreeNode child) {
        add(_children.size(), child);
    }

    /**
     * Adds a child at the position and makes this node its parent; the child leaves its old
     * parent.
     */
    public void add(final int index, final TreeNode child) {
        if (child._parent != null)
            child._parent.remove(child);

        child._parent = this;
        _children.add(Math.min(index, _children.size()), child);
    }

    /**
     * Removes a child.
     */
    public void remove(final TreeNode child) {
        if (_children.remove(child))
            child._parent = null;
    }

    /**
     * @return position of this node among its parent's children, -1 for the root.
     */
    public int indexOf() {
        return _parent != null ? _parent._children.indexOf(this) : -1;
    }
}
