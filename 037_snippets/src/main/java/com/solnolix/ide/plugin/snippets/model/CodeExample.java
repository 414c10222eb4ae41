package com.solnolix.ide.plugin.snippets.model;

import com.solnolix.util.TreeNode;
import com.solnolix.util.Utils;

import java.beans.PropertyChangeSupport;

/**
 * A code snippet (an item) or a folder of snippets. Every node has a unique id, so a stored node
 * can be found again after the tree has been copied.
 */
public class CodeExample extends TreeNode {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "name";
    public static final String CODE = "code";

    private String _uid;

    private String _name;

    private String _code;

    private String _lang;

    /**
     * Listeners of the view; not stored.
     */
    private transient PropertyChangeSupport _propertyChangeSupport;

    /**
     * Creates a node with a new id.
     *
     * @param type TreeNode.FOLDER_TYPE or TreeNode.ITEM_TYPE
     * @param name the name
     */
    public CodeExample(final int type, final String name) {
        this(Utils.getUUID(), type, name);
    }

    /**
     * Creates a node with the given id, as it was stored.
     *
     * @param uid  the id
     * @param type TreeNode.FOLDER_TYPE or TreeNode.ITEM_TYPE
     * @param name the name
     */
    public CodeExample(final String uid, final int type, final String name) {
        _uid = uid;
        _name = name;
        setType(type);
    }

    /**
     * Copies the node and its sub-tree; the copies get new ids and no parent.
     *
     * @return the copy
     */
    public CodeExample copy() {
        final CodeExample copy = new CodeExample(getType(), _name);

        copy._code = _code;
        copy._lang = _lang;

        for (final TreeNode child : getChildren())
            copy.add(((CodeExample) child).copy());

        return copy;
    }

    /**
     * Finds the node with the given id in this sub-tree.
     *
     * @param uid the id
     * @return the node or null
     */
    public CodeExample find(final String uid) {
        if (_uid.equals(uid))
            return this;

        for (final TreeNode child : getChildren()) {
            final CodeExample found = ((CodeExample) child).find(uid);

            if (found != null)
                return found;
        }

        return null;
    }

    public String getCode() {
        return _code;
    }

    public String getLang() {
        return _lang;
    }

    public String getName() {
        return _name;
    }

    /**
     * Gets the listeners of the view.
     *
     * @return the listeners, null when none were set
     */
    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    /**
     * Gets the top node of the tree this node belongs to.
     *
     * @return the root
     */
    public CodeExample getRoot() {
        return getParent() != null ? ((CodeExample) getParent()).getRoot() : this;
    }

    public String getUid() {
        return _uid;
    }

    /**
     * Tells whether this is a folder.
     *
     * @return true for a folder
     */
    public boolean isFolder() {
        return getType() != ITEM_TYPE;
    }

    public void setCode(final String code) {
        final String old = _code;
        _code = code;
        firePropertyChange(CODE, old, code);
    }

    public void setLang(final String lang) {
        _lang = lang;
    }

    public void setName(final String name) {
        final String old = _name;
        _name = name;
        firePropertyChange(NAME, old, name);
    }

    /**
     * Puts the given node, the stored form of this node, in this node's place in the tree; it
     * takes over this node's children.
     *
     * @param node the replacement
     */
    public void setNode(final CodeExample node) {
        if (node == null || node == this)
            return;

        final TreeNode parent = getParent();

        for (final TreeNode child : node.getChildren().toArray(new TreeNode[0]))
            node.remove(child);

        for (final TreeNode child : getChildren().toArray(new TreeNode[0]))
            node.add(child);

        if (parent != null) {
            final int index = indexOf();
            parent.remove(this);
            parent.add(index, node);
        }
    }

    /**
     * Sets the listeners of the view.
     *
     * @param propertyChangeSupport the listeners
     */
    public void setPropertyChangeSupport(final PropertyChangeSupport propertyChangeSupport) {
        _propertyChangeSupport = propertyChangeSupport;
    }

    /**
     * The tree shows the name.
     */
    @Override
    public String toString() {
        return _name;
    }

    private void firePropertyChange(final String name, final Object oldValue, final Object newValue) {
        if (_propertyChangeSupport != null)
            _propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }
}
