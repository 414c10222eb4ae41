package com.solnolix.ui.swing.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree of {@link DefaultMutableTreeNode}s with helpers to find, show, collapse and delete nodes.
 */
public class TTree extends JTree {

    /**
     * Creates a tree with an empty root.
     */
    public TTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    /**
     * Collapses the path; a null path means the selection.
     *
     * @param path tree path
     */
    public void collapseNode(final TreePath path) {
        final TreePath treePath = path != null ? path : getSelectionPath();

        if (treePath != null)
            collapsePath(treePath);
    }

    /**
     * Removes the selected node from the tree and selects its next sibling, else its previous
     * sibling, else its parent. The root is never removed.
     */
    public void deleteNode() {
        final DefaultMutableTreeNode node = getSelectedNode();

        if (node == null || node.getParent() == null)
            return;

        final DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();

        TreeNode next = parent.getChildAfter(node);
        if (next == null)
            next = parent.getChildBefore(node);
        if (next == null)
            next = parent;

        ((DefaultTreeModel) getModel()).removeNodeFromParent(node);

        final TreePath path = getTreePath((DefaultMutableTreeNode) next);

        // a hidden root cannot be shown as selected
        if (next == getModel().getRoot() && !isRootVisible()) {
            clearSelection();
            return;
        }

        setSelectionPath(path);
        scrollPathToVisible(path);
    }

    /**
     * Returns the selected node, null if none.
     *
     * @return selected node
     */
    public DefaultMutableTreeNode getSelectedNode() {
        return getTreeNode(getSelectionPath());
    }

    /**
     * Returns the node at the end of the path.
     *
     * @param path tree path, may be null
     * @return node, or null
     */
    public DefaultMutableTreeNode getTreeNode(final TreePath path) {
        if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode))
            return null;

        return (DefaultMutableTreeNode) path.getLastPathComponent();
    }

    /**
     * Returns the path from the root to the node.
     *
     * @param node tree node
     * @return tree path, or null for a null node
     */
    public TreePath getTreePath(final DefaultMutableTreeNode node) {
        return node != null ? new TreePath(node.getPath()) : null;
    }

    /**
     * Scrolls the selected node into view.
     *
     * @param requestFocus if true the tree also asks for the focus
     */
    public void goToSelectedNode(final boolean requestFocus) {
        final TreePath path = getSelectionPath();

        if (path == null)
            return;

        makeVisible(path);
        scrollPathToVisible(path);

        if (requestFocus)
            requestFocusInWindow();
    }
}
