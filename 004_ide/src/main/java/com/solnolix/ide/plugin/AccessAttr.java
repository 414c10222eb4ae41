package com.solnolix.ide.plugin;

import com.solnolix.ide.node.IdeNode;

/**
 * Key of a plugin's access list. It names an app (by title or id) and, optionally, the node class
 * the app is offered for. The match type is one of IdeNode.EXACT_MATCH (the node class itself),
 * IdeNode.SUBCLASS (the class or any subclass) or IdeNode.SUPERCLASSCLASS (a superclass of it). A
 * null node class name matches every node.
 */
public class AccessAttr {
    private final String _id;
    private final String _nodeClassName;
    private final int _matchType;

    /**
     * Access attribute that matches every node.
     *
     * @param id        app title or id
     * @param matchType match type
     */
    public AccessAttr(final String id, final int matchType) {
        this(id, null, matchType);
    }

    /**
     * @param id            app title or id
     * @param nodeClassName class name of the node the app belongs to, null for every node
     * @param matchType     match type
     */
    public AccessAttr(final String id, final String nodeClassName, final int matchType) {
        _id = id;
        _nodeClassName = nodeClassName;
        _matchType = matchType;
    }

    public String getId() {
        return _id;
    }

    public String getNodeClassName() {
        return _nodeClassName;
    }

    public int getMatchType() {
        return _matchType;
    }

    /**
     * True when the node fits the class of this attribute. Without a class every node fits, and a
     * null node fits only then.
     *
     * @param node the node
     * @return true if the node fits
     */
    public boolean matches(final IdeNode node) {
        if (_nodeClassName == null)
            return true;

        if (node == null)
            return false;

        final Class<?> nodeClass = node.getClass();

        switch (_matchType) {
            case IdeNode.EXACT_MATCH:
                return nodeClass.getName().equals(_nodeClassName);
            case IdeNode.SUBCLASS:
                for (Class<?> clazz = nodeClass; clazz != null; clazz = clazz.getSuperclass()) {
                    if (clazz.getName().equals(_nodeClassName))
                        return true;
                }
                return false;
            case IdeNode.SUPERCLASSCLASS:
                try {
                    return nodeClass.isAssignableFrom(Class.forName(_nodeClassName, false,
                            nodeClass.getClassLoader()));
                } catch (ClassNotFoundException ex) {
                    return false;
                }
            default:
                return false;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof AccessAttr))
            return false;

        final AccessAttr other = (AccessAttr) obj;

        return _matchType == other._matchType && equals(_id, other._id)
                && equals(_nodeClassName, other._nodeClassName);
    }

    private static boolean equals(final String s1, final String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    @Override
    public int hashCode() {
        int result = 31 + (_id == null ? 0 : _id.hashCode());
        result = 31 * result + (_nodeClassName == null ? 0 : _nodeClassName.hashCode());

        return 31 * result + _matchType;
    }

    @Override
    public String toString() {
        return _id;
    }
}
