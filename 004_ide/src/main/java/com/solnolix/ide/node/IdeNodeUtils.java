/*
 * Static helpers that find nodes in an IdeModel tree or along a node's chain of parents. Name and
 * type lookups build a NodeFilter and call the three-argument searchNode on the model's root with
 * expansion off, so only nodes already loaded are examined. The ancestor helpers walk getParent
 * links recursively and never touch children.
 */
package com.solnolix.ide.node;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.util.Utils;

import java.util.HashMap;

public class IdeNodeUtils {
    /**
     * Traverses the entire tree to find the first node by name.
     *
     * @param model model
     * @param name  resource name
     * @return first node which has the specified name
     */
    public static IdeNode getFirstNodeByName(IdeModel model, String name) {
        // A missing model or a root with no loaded children gives null before any search starts.
        if (Utils.isNothing(name) || model == null
                || model.getRootNode() == null
                || model.getRootNode().getChildren() == null
                || model.getRootNode().getChildren().size() == 0)
            return null;

        NodeFilter nodeFilter = new NodeFilter();
        nodeFilter.setRootSearch(true);
        nodeFilter.setExactSearch(true);
        nodeFilter.setSearchStr(name);

        return model.getRootNode().searchNode(nodeFilter,
                new HashMap<IdeNode, Object>(), false);
    }

    public static IdeNode getFirstNodeByType(IdeModel model, String className) {
        if (Utils.isNothing(className) || model == null
                || model.getRootNode() == null
                || model.getRootNode().getChildren() == null
                || model.getRootNode().getChildren().size() == 0)
            return null;

        // No exact-search flag is set here, so matching the class name follows NodeFilter's
        // default mode.
        NodeFilter nodeFilter = new NodeFilter();
        nodeFilter.setClassName(className);
        nodeFilter.setRootSearch(true);

        return model.getRootNode().searchNode(nodeFilter,
                new HashMap<IdeNode, Object>(), false);
    }

    public static IdeNode getNearestNodeByType(IdeNode ideNode,
                                               Class<? extends IdeNode> clazz) {
        return getNearestNodeByType(ideNode, clazz, true);
    }

    public static IdeNode getNearestNodeByType(IdeNode ideNode,
                                               Class<? extends IdeNode> clazz, boolean exactMath) {

        if (ideNode == null || clazz == null)
            return null;

        // Assignability alone is enough to match, so the node itself is returned when it is clazz
        // or a subtype; otherwise the search climbs until the parent chain ends.
        if (exactMath && ideNode.getClass().getName().equals(clazz.getName())
                || clazz.isAssignableFrom(ideNode.getClass()))
            return ideNode;
        else if (ideNode.getParent() == null)
            return null;

        return getNearestNodeByType(ideNode.getParent(), clazz, exactMath);
    }

    public static IdeNode getTopNodeByType(IdeNode ideNode,
                                           Class<? extends IdeNode> clazz) {
        return getTopNodeByType(ideNode, clazz, true, true);
    }

    /**
     * Climbs while the parent is of the type and returns the highest node in that unbroken run.
     * For example, for A and B of the type and C not of it in A>B>C: starting from C with
     * testClass false, the search climbs B then A and returns A; with testClass true it returns
     * null.
     */
    public static IdeNode getTopNodeByType(IdeNode ideNode,
                                           Class<? extends IdeNode> clazz, boolean exactMatch, boolean testClass) {

        if (ideNode == null || clazz == null
                || (testClass && !clazz.isAssignableFrom(ideNode.getClass())))
            return null;

        if (ideNode.getParent() != null
                && clazz.isAssignableFrom(ideNode.getParent().getClass())) {
            return getTopNodeByType(ideNode.getParent(), clazz, exactMatch, testClass);
        } else if (exactMatch && ideNode.getClass().getName().equals(clazz.getName())
                || clazz.isAssignableFrom(ideNode.getClass()))
            return ideNode;

        return null;
    }

    /**
     * True only for a strict descendant at any depth; a node is never its own child.
     */
    public static boolean isNodeChildOf(IdeNode node, IdeNode parent) {
        if (node == null || parent == null || node.getParent() == null)
            return false;

        if (node.getParent() == parent)
            return true;

        return isNodeChildOf(node.getParent(), parent);
    }
}
