/*
 * Shows a hierarchy of IdeNode objects in a Swing tree and loads each branch only when it is
 * opened. Every tree node is an InvisibleNode whose user object is an IdeNode, except for a stub
 * child with a null user object that marks a branch not yet loaded. Opening a stubbed branch makes
 * treeWillExpand call addExpandedNodes, which runs IdeNode.expandNode through a ConcurrentAdapter
 * and then rebuilds that branch with displayNode. The component adapter also copies each selection
 * into the RootNode as its current node. A cancelled or failed load sets the shared _aborted flag,
 * and fireTreeExpanded then drops the next expanded event.
 */
package com.solnolix.ide.widget.nodeselector.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.nodeselector.resource.NodeSelectorResource;
import com.solnolix.ide.widget.nodeselector.view.NodesTreeExpansionEvent;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.ImageLocator;
import com.solnolix.ui.common.InvisibleNode;
import com.solnolix.ui.common.InvisibleTreeModel;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.tree.TTree;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The NodesTree extends from the TTree component and displays nodes in the tree.
 */
public class NodesTree extends TTree implements ComponentAdapterProvider {
    // Use the default renderer but override the getTreeCellRendererComponent
    // method to be able to use different icons for the tree nodes
    private class NodesTreeCellRenderer extends DefaultTreeCellRenderer {

        /**
         * Draws a stub as the EXPAND_STUB_NODE_NAME text and an IdeNode as its name. It then swaps
         * in the node's own icon when getIcon finds one; otherwise the default renderer's icon
         * stays.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean selected, boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {

            // Stays null when value is not a DefaultMutableTreeNode, so getIcon returns null and
            // no custom icon is set.
            Object node = null;
            if (value instanceof DefaultMutableTreeNode) {
                node = ((DefaultMutableTreeNode) value).getUserObject();
                if (node == null)
                    value = IdeResource.EXPAND_STUB_NODE_NAME.getValue();
                else if (node instanceof IdeNode)
                    value = ((IdeNode) node).getName();

            }

            JLabel comp = (JLabel) super.getTreeCellRendererComponent(tree,
                    value, selected, expanded, leaf, row, hasFocus);

            IdeNode ideNode = (IdeNode) node;

            Icon icon = NodesTree.this.getIcon(ideNode);

            if (icon != null) {
                comp.setIcon(icon);
            }

            return comp;
        }
    }

    /**
     * Links the tree to the MVC view: it turns selection changes into current-node updates and
     * turns expansion requests into background loads.
     */
    public class NodesTreeComponentAdapter extends SwingComponentAdapter
            implements TreeSelectionListener, TreeWillExpandListener {


        public NodesTreeComponentAdapter(View view, NodesTree component) {
            super(view, component);
            component.addTreeSelectionListener(this);
            component.addTreeWillExpandListener(this);
        }

        /**
         * Loads the children of the IdeNode behind treeNode and replaces the tree node's children
         * with them. executeAndWait does not return until the adapter has finished.
         */
        private void addExpandedNodes(final DefaultMutableTreeNode treeNode,
                                      final TreeExpansionEvent event, final boolean expand) {
            // A stub has no IdeNode, so there is nothing to load.
            if (treeNode.getUserObject() == null)
                return;

            final TreePath path = event.getPath();
            final IdeNode node = (IdeNode) treeNode.getUserObject();

            final ConcurrentFeature concurrentFeature = new ConcurrentFeature(
                    StorageManager.instance().getBooleanProperty(
                            "general.showexpandprogress", false));

            concurrentFeature
                    .setMessage(NodeSelectorResource.EXPANDING_NODE.getValue());

            // Progress is shown for ordinary Swing expansions, and for NodesTreeExpansionEvents
            // only when they ask for concurrency. reloadTree passes false here, so its expansions
            // run without progress.
            concurrentFeature.setShowProgress(!(event instanceof NodesTreeExpansionEvent) || ((NodesTreeExpansionEvent) event).isConcurrent());

            final ConcurrentAdapter concurrentAdapter = new ConcurrentAdapter() {
                boolean _isCanceled;

                // Sets _aborted so that fireTreeExpanded skips the pending expanded event.
                // collapseNode then frees the node and puts its stub back.
                public void canceled() {
                    _aborted = true;
                    _isCanceled = true;
                    collapseNode(path);
                }

                // Discards the old children, including the stub, and rebuilds them with canExpand
                // false. With canExpand false, displayNode adds no stub to treeNode itself, so the
                // stub does not come back after a successful load.
                public void done() {
                    if (expand)
                        ((RootNode) node.getRootNode()).refreshCurrentNode();

                    treeNode.removeAllChildren();

                    displayNode(treeNode, node, false);

                    ((DefaultTreeModel) NodesTree.this.getModel()).reload(treeNode);

                    // Reports the action under the adapter's name with "expand" appended, which
                    // lets listeners tell it apart from a selection change.
                    NodesTreeComponentAdapter.this.actionOccured(NodesTreeComponentAdapter.this.getName() + "expand");
                }

                public void execute() throws Exception {
                    _isCanceled = false;

                    if (expand)
                        node.expandNode();
                }

                // A cancel already collapsed the node, so the collapse and the error report run
                // only for a failure that was not a cancel. actionOccured runs in both cases.
                public void onException(Throwable ex) {
                    _aborted = true;
                    if (!_isCanceled) {
                        collapseNode(path);
                        DefaultExceptionHandler.instance().handleException(
                                3,
                                this, IdeResource.ERROR_EXPANDING_NODE.getValue(), ex);
                    }

                    NodesTreeComponentAdapter.this.actionOccured();
                }
            };

            concurrentAdapter.executeAndWait(concurrentFeature);
        }

        /**
         * Clearing _adapter makes the next getComponentAdapter call build a new adapter with fresh
         * listeners.
         */
        public void dettach() {
            ((NodesTree) getComponent()).removeTreeSelectionListener(this);
            ((NodesTree) getComponent()).removeTreeWillExpandListener(this);

            super.dettach();

            _adapter = null;
        }

        /**
         * Installs newValue as the user object of the hidden model root and builds its loaded
         * subtree. reloadTree then loads every top-level child. The root is visible while this
         * runs and is hidden again in finally, even if an exception is thrown, and the first row
         * is then selected if there is one.
         */
        public void display(Object newValue) {
            final DefaultMutableTreeNode root = (DefaultMutableTreeNode) (NodesTree.this.getModel())
                    .getRoot();

            // Non-IdeNode values, including null, leave the tree unchanged.
            if (newValue == null || !(newValue instanceof IdeNode))
                return;

            final IdeNode rootNode = (IdeNode) newValue;
            root.setUserObject(rootNode);

            try {
                setRootVisible(true);

                root.removeAllChildren();
                displayNode(root, rootNode, true);

                ((DefaultTreeModel) NodesTree.this.getModel()).reload();

                reloadTree();
            } finally {
                setRootVisible(false);

                if (getRowCount() > 0)
                    setSelectionRow(0);
            }
        }

        /**
         * True only when there is exactly one child and that child is a stub. For example, a node
         * with children [stub] returns true, while [stub, A] or [A] returns false.
         */
        private boolean hasStub(DefaultMutableTreeNode treeNode) {
            return treeNode != null && treeNode.getChildCount() == 1
                    && (DefaultMutableTreeNode) treeNode.getChildAt(0) != null
                    && ((DefaultMutableTreeNode) treeNode.getChildAt(0))
                    .getUserObject() == null;
        }

        public void treeWillCollapse(TreeExpansionEvent event) {
        }

        /**
         * Loads only stubbed branches, so a node whose children are already built just opens
         * without a reload.
         */
        public void treeWillExpand(TreeExpansionEvent event) {
            DefaultMutableTreeNode treeNode = getTreeNode(event.getPath());

            if (!hasStub(treeNode))
                return;

            addExpandedNodes(treeNode, event, true);
        }

        /**
         * Handles only added paths, and ignores stubs and the root IdeNode itself. Any other
         * selection becomes the RootNode's current node, and then an action is reported.
         */
        public void valueChanged(TreeSelectionEvent event) {
            // Selection has changed, set current node in the rootNode
            if (!event.isAddedPath())
                return;

            final TreePath path = getSelectionPath();

            if (path == null)
                return;

            final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                    .getLastPathComponent();

            if (treeNode == null || treeNode.getUserObject() == null)
                return;

            final IdeNode ideNode = (IdeNode) treeNode.getUserObject();

            final RootNode rootNode = (RootNode) ideNode.getRootNode();

            if (ideNode == rootNode)
                return;

            if (rootNode != null)
                rootNode.setCurrentNode(ideNode);

            actionOccured();

        }
    }

    /**
     * Resolved once in the constructor. When it is null, getIcon always returns null.
     */
    private ImageLocator<Icon> _imageLocator;

    // set when an expansion was canceled or failed, so the expanded event is not fired
    private boolean _aborted = false;

    /**
     * Built lazily by getComponentAdapter. expandTreePath dereferences it, so getComponentAdapter
     * must be called before any refresh, display or select path that expands nodes.
     */
    private NodesTreeComponentAdapter _adapter;

    public NodesTree() {
        super();

        // Gets the locator from ObjectFactory, naming ImageLocatorSwing as the implementation
        // class.
        _imageLocator = (ImageLocator<Icon>) ObjectFactory.instance().get(
                ImageLocator.class.getName(), ImageLocatorSwing.class.getName(),
                ImageLocator.class, true);

        setRootVisible(false);
        // The placeholder root has an empty name and is hidden; display later replaces its user
        // object with the real root IdeNode.
        setModel(new InvisibleTreeModel(new InvisibleNode("")));
        getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        setCellRenderer(new NodesTreeCellRenderer());
    }

    /**
     * Adds a stub only to an expandable, allowed node that reports a visible count of zero. A node
     * that already shows children gets no stub.
     */
    private void addExpandStub(DefaultMutableTreeNode treeNode) {
        final IdeNode node = (IdeNode) treeNode.getUserObject();
        if (node.isExpandable() && node.isAllowedToExpand() && node.getVisibleCount() == 0)
            treeNode.add(new InvisibleNode(null));
    }

    /**
     * With a negative index, nodeToAdd is appended as a child of the selected node and that node
     * is opened. Otherwise it is inserted as a sibling, at that index in the selected node's
     * parent. In both cases the new node is then selected and scrolled into view.
     */
    public void addNode(final IdeNode nodeToAdd, final int index) {
        final TreePath path = getSelectionPath();

        if (path == null)
            return;

        DefaultMutableTreeNode treeNode = getTreeNode(path);

        final DefaultMutableTreeNode newNode = new InvisibleNode(nodeToAdd, true, true);

        if (index < 0) {
            treeNode.add(newNode);
            expandPath(path);
        } else {
            treeNode = (DefaultMutableTreeNode) treeNode.getParent();
            treeNode.insert(newNode, index);
        }

        addExpandStub(newNode);

        ((DefaultTreeModel) getModel()).reload(treeNode);

        // getTreePath is used because the new node comes from the model, not from the current
        // selection path.
        setSelectionPath(getTreePath(newNode));

        scrollPathToVisible(getSelectionPath());
    }

    public void closeNode() {
        collapseNode(getSelectionPath());
    }

    /**
     * getPath returns null when node is not in the built tree; collapseNode then falls back to the
     * current selection.
     */
    public void closeNode(IdeNode node) {
        collapseNode(getPath(node, null));
    }

    /**
     * Resets a branch to its unloaded state. It frees the IdeNode, replaces the children with a
     * stub when addExpandStub allows one, re-adds any children the node still reports, and then
     * collapses the view.
     */
    public void collapseNode(TreePath path) {
        path = path == null ? getSelectionPath() : path;

        if (path == null)
            return;

        final DefaultMutableTreeNode treeNode = getTreeNode(path);
        final IdeNode node = (IdeNode) treeNode.getUserObject();
        node.free();
        treeNode.removeAllChildren();

        addExpandStub(treeNode);
        ((DefaultTreeModel) getModel()).reload(treeNode);
        displayNode(treeNode, node, false);

        super.collapseNode(path);
    }

    public void displayNode() {
        final TreePath path = getSelectionPath();

        if (path == null)
            return;

        final DefaultMutableTreeNode treeNode = getTreeNode(path);

        ((DefaultTreeModel) getModel()).reload(treeNode);
    }

    /**
     * Builds tree nodes for every permitted child, recursively. For example, children [A permitted
     * and expandable with no visible children, B not permitted] yield a tree node for A holding
     * one stub, and nothing for B. A stub for currentTreeNode itself is added only when canExpand
     * is true, because addExpandStub needs a visible count of zero.
     */
    private void displayNode(DefaultMutableTreeNode currentTreeNode, IdeNode node, boolean canExpand) {
        final int count = node.getChildren() != null ? node.getChildren().size() : 0;

        for (int i = 0; i < count; i++) {
            final IdeNode ideNode = node.getChildren().get(i);

            if (ideNode.isPermitted()) {
                final DefaultMutableTreeNode treeNode = new InvisibleNode(ideNode, true, true);

                currentTreeNode.add(treeNode);

                displayNode(treeNode, ideNode, true);
            }
        }

        if (node.getVisibleCount() > 0 || canExpand) {
            addExpandStub(currentTreeNode);
        }
    }

    // Pretend that user expanded the node
    private void expandTreePath(TreePath path, final boolean concurrent) {
        _adapter.treeWillExpand(new NodesTreeExpansionEvent(this, path, concurrent));

        expandPath(path);
    }

    /**
     * Searches only the direct children and compares by identity. It returns null when no child
     * wraps node.
     */
    private InvisibleNode findTreeNode(DefaultMutableTreeNode currentTreeNode, IdeNode node) {
        for (int i = 0; i < currentTreeNode.getChildCount(); i++) {
            InvisibleNode treeNode = (InvisibleNode) currentTreeNode.getChildAt(i);
            if (treeNode.getUserObject() == node)
                return treeNode;
        }

        return null;
    }

    // we don't need to propagate the event if node was not expanded
    public void fireTreeExpanded(TreePath path) {
        try {
            if (_aborted)
                return;
            super.fireTreeExpanded(path);
        } finally {
            _aborted = false;
        }
    }

    public ComponentAdapter getComponentAdapter(View view) {
        if (_adapter == null)
            _adapter = new NodesTreeComponentAdapter(view, this);

        return _adapter;
    }

    /**
     * Prefers the error icon path while the node reports an error, and falls back to the default
     * icon path when the first lookup returns null.
     */
    private Icon getIcon(IdeNode ideNode) {
        if (ideNode == null)
            return null;

        final Icon icon = _imageLocator != null ? _imageLocator
                .get(ideNode.getError() == null ? ideNode.getIconPath()
                        : ideNode.getErrorIconPath()) : null;

        if (icon == null && _imageLocator != null && !Utils.isNothing(ideNode.getDefaultIconPath()))
            return _imageLocator.get(ideNode.getDefaultIconPath());

        return icon;
    }

    /**
     * Depth-first search by identity that starts at the model root when currentTreeNode is null.
     * It returns the first match, or null if node is not in the built tree.
     */
    public TreePath getPath(IdeNode node, DefaultMutableTreeNode currentTreeNode) {
        if (currentTreeNode == null)
            currentTreeNode = (DefaultMutableTreeNode) getModel().getRoot();

        IdeNode ideNode = (currentTreeNode.getUserObject() instanceof IdeNode) ? (IdeNode) currentTreeNode
                .getUserObject() : null;

        if (ideNode == node)
            return getTreePath(currentTreeNode);

        int count = currentTreeNode.getChildCount();

        for (int i = 0; i < count; i++) {
            final TreePath path = getPath(node, (DefaultMutableTreeNode) currentTreeNode
                    .getChildAt(i));

            if (path != null)
                return path;
        }

        return null;
    }

    /**
     * Here "expanded" means the children have been loaded, that is, the first child is not a stub.
     * It does not check whether the row is open on screen.
     */
    private boolean isExpanded(DefaultMutableTreeNode rootTreeNode) {
        if (rootTreeNode != null && rootTreeNode.getChildCount() > 0) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) rootTreeNode.getChildAt(0);

            return child.getUserObject() != null;
        } else
            return false;
    }

    public boolean isTreeNodeExpanded() {
        DefaultMutableTreeNode treeNode = getSelectedNode();

        return (treeNode != null && isExpanded(treeNode));
    }

    /**
     * Frees and stubs the selected branch, then expands it again with progress, so its children
     * are fetched anew.
     */
    public void refreshNode() {
        closeNode();

        final TreePath path = getSelectionPath();

        if (path == null)
            return;

        expandTreePath(path, true);
    }

    public void refreshNode(IdeNode node) {
        closeNode(node);

        final TreePath path = getPath(node, null);

        if (path == null)
            return;

        expandTreePath(path, true);
    }

    /**
     * Loads each top-level child of the root one after another, without showing progress.
     */
    private void reloadTree() {
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) (getModel())
                .getRoot();

        if (root == null)
            return;

        int count = root.getChildCount();

        if (count <= 0)
            return;

        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
            expandTreePath(getTreePath(node), false);
        }
    }

    public void selectNode(IdeNode node) {
        selectNode(node, (DefaultMutableTreeNode) getModel().getRoot());
    }

    /**
     * Recursive search that can build branches on the way. Stubs and non-IdeNode nodes return
     * false. When the match is found, its parent is expanded if it is loaded; because a loaded
     * parent has no stub, only expandPath has an effect. The match is then selected and scrolled
     * to.
     */
    public boolean selectNode(IdeNode node, DefaultMutableTreeNode currentTreeNode) {
        if (currentTreeNode.getUserObject() == null || !(currentTreeNode.getUserObject() instanceof IdeNode))
            return false;

        final IdeNode ideNode = (IdeNode) currentTreeNode.getUserObject();

        if (ideNode == node) {
            // Refresh the parent node if it was expanded
            final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) currentTreeNode
                    .getParent();
            final TreePath parentPath = parentNode != null ? getTreePath(parentNode)
                    : null;
            final TreePath path = getTreePath(currentTreeNode);

            if (isExpanded(parentNode))
                expandTreePath(parentPath, true);

            setSelectionPath(path);
            goToSelectedNode(true);
            return true;
        }

        int count = currentTreeNode.getChildCount();
        boolean isStub = false;

        if (count > 0) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) currentTreeNode
                    .getChildAt(0);
            isStub = child.getUserObject() == null;
        }

        int nodeCount = ideNode != null && ideNode.getChildren() != null ? ideNode
                .getChildren().size() : 0;

        // Rebuilds the children from the model when their number differs from the tree or only a
        // stub is present. Children that expand get a stub, followed by their loaded subtree.
        if (nodeCount > 0 && (count != nodeCount || isStub)) {
            count = nodeCount;
            currentTreeNode.removeAllChildren();

            ((DefaultTreeModel) getModel()).reload(currentTreeNode);

            for (int i = 0; i < count; i++) {
                IdeNode child = ideNode.getChildren().get(i);
                if (child.isPermitted()) {
                    DefaultMutableTreeNode treeNode = new InvisibleNode(child, true, true);
                    currentTreeNode.add(treeNode);

                    if (child.isExpandable() && child.isAllowedToExpand()) {
                        addExpandStub(treeNode);
                        ((DefaultTreeModel) getModel()).reload(treeNode);
                        displayNode(treeNode, child, false);
                    }
                }
            }
        }

        if (count <= 0)
            return false;

        // count follows the model, so it can exceed the tree's children once unpermitted children
        // are skipped. For example, 3 model children with one not permitted give count 3 but 2
        // tree nodes, and the bounds check skips index 2.
        for (int i = 0; i < count; i++) {
            if (i < currentTreeNode.getChildCount()) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) currentTreeNode.getChildAt(i);
                if (selectNode(node, treeNode))
                    return true;
            }
        }

        return false;
    }

    // hide nodes which had been filtered out
    public void setFilter(boolean isFilterActive) {
        final DefaultMutableTreeNode currentTreeNode = getSelectedNode();

        // With nothing selected, the model filter is not switched at all.
        if (currentTreeNode == null)
            return;

        final InvisibleTreeModel model = (InvisibleTreeModel) getModel();

        model.activateFilter(isFilterActive);

        final IdeNode ideNode = (IdeNode) currentTreeNode.getUserObject();

        // A stub selection leaves the filter switched but skips the visibility pass and the
        // reload.
        if (ideNode == null)
            return;

        final int nodeCount = ideNode.getChildren() != null ? ideNode
                .getChildren().size() : 0;

        for (int index = 0; index < nodeCount; index++) {
            IdeNode node = ideNode.getChildren().get(index);

            final InvisibleNode treeNode = findTreeNode(currentTreeNode, node);

            if (treeNode != null)
                treeNode.setVisible(!isFilterActive || node.isVisible());

        }

        model.reload(currentTreeNode);
    }
}
