/*
 * Shows a snippet tree over the controller adapter's model and keeps tree selection, model state
 * and button states in step. Until display supplies the adapter, the tree model has no root and
 * all handlers return early. From then on the controller bundle runs the commands, and each button
 * click schedules updateControls. The callbacks addNode, refreshNode, deleteNode and selectNode
 * push model changes into the JTree. The confirm methods ask first and call the adapter only when
 * the answer is YES.
 */
package com.solnolix.ide.plugin.snippets.view.swing;

import com.solnolix.ide.plugin.snippets.controller.SnippetsControllerAdapter;
import com.solnolix.ide.plugin.snippets.model.CodeExample;
import com.solnolix.ide.plugin.snippets.model.SnippetsModel;
import com.solnolix.ide.plugin.snippets.resource.SnippetsResource;
import com.solnolix.ide.plugin.snippets.view.SnippetsDialog;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.codeeditor.CodeEditor;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.util.TreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Code snippets dialog under Swing: the snippet tree on the left, the name and code of the
 * selected snippet on the right, and the commands of SnippetsControllerAdapter as buttons named
 * after them.
 */
public class SnippetsDialogSwing extends TDialog implements SnippetsDialog {
    /**
     * Reads everything from the adapter's model, so it reports no root while _controllerAdapter is
     * null.
     */
    private final Tree _treeModel = new Tree();
    private final JTree _tree = new JTree(_treeModel);
    private final JTextField _nameF = new JTextField();
    private final JTextField _searchF = new JTextField();
    /**
     * Like the fields and buttons, the editor carries a SnippetsModel or SnippetsControllerAdapter
     * name when it is handed to the controller bundle.
     */
    private final CodeEditor _codeEditor = new CodeEditor(SnippetsModel.SNIPPETS_CODE, null, null, false, false, false, false);
    /**
     * Holds the tool bar buttons plus the Find, Copy to Editor and Close buttons. Display
     * registers each of them with the bundle, and updateControls checks each one by name.
     */
    private final List<JButton> _buttons = new ArrayList<JButton>();
    /**
     * Null before display and after dispose; the deferred button listener checks it.
     */
    private ControllerBundle _controllerBundle;
    /**
     * Stays null until display, so the tree model, the selection listener and updateControls all
     * test it.
     */
    private SnippetsControllerAdapter _controllerAdapter;

    /**
     * The tree over the model's CodeExample nodes; folders are the inner nodes.
     */
    private class Tree implements TreeModel {
        /**
         * Filled by the JTree, which registers itself when it is built on this model.
         */
        private final List<TreeModelListener> _listeners = new ArrayList<TreeModelListener>();

        public Object getRoot() {
            return _controllerAdapter != null ? _controllerAdapter.getSnippetsModel().getRoot() : null;
        }

        /**
         * Parents are cast to TreeNode and children are looked up by their position in its
         * children list.
         */
        public Object getChild(final Object parent, final int index) {
            return ((TreeNode) parent).getChildren().get(index);
        }

        public int getChildCount(final Object parent) {
            return ((TreeNode) parent).getChildren().size();
        }

        /**
         * Leaf status comes from the folder flag, not from the child count. An empty folder still
         * shows as a folder, and a snippet never does.
         */
        public boolean isLeaf(final Object node) {
            return !((CodeExample) node).isFolder();
        }

        /**
         * Empty because names are edited through the name field; the tree is not made editable
         * here.
         */
        public void valueForPathChanged(final TreePath path, final Object newValue) {
        }

        /**
         * Relies on the children list's indexOf, so an unknown child gives -1.
         */
        public int getIndexOfChild(final Object parent, final Object child) {
            return ((TreeNode) parent).getChildren().indexOf(child);
        }

        public void addTreeModelListener(final TreeModelListener l) {
            _listeners.add(l);
        }

        public void removeTreeModelListener(final TreeModelListener l) {
            _listeners.remove(l);
        }

        /**
         * Passing true suits added or removed nodes, and false suits a changed node's own data
         * (see refreshNode).
         */
        void changed(final boolean structure) {
            // Before display there is no root, so nothing is fired.
            if (getRoot() == null)
                return;

            // The event path holds only the root, so listeners treat the whole tree from the root
            // down as changed.
            final TreeModelEvent event = new TreeModelEvent(this, new Object[]{getRoot()});

            // Iterates over a copy so that a listener may add or remove listeners while the event
            // is being delivered.
            for (TreeModelListener l : new ArrayList<TreeModelListener>(_listeners))
                if (structure)
                    l.treeStructureChanged(event);
                else
                    l.treeNodesChanged(event);
        }
    }

    /**
     * Builds the layout; nothing is bound until display.
     */
    public SnippetsDialogSwing() {
        super(SnippetsResource.SNIPPETS_TOOLTIP.getValue(), true);
        setLayout(new BorderLayout());

        _tree.setName("snippetstree");
        // Single selection matches the model, which holds just one current node.
        _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        _tree.addTreeSelectionListener(e -> {
            // A cleared selection has no new lead path. It is ignored, so the model keeps its
            // previous current node.
            if (_controllerAdapter == null || e.getNewLeadSelectionPath() == null)
                return;

            _controllerAdapter.getSnippetsModel().setCurrentNode((CodeExample) e.getNewLeadSelectionPath().getLastPathComponent());
            updateControls();
        });

        _nameF.setName(SnippetsModel.SNIPPETS_NAME);
        _searchF.setName(SnippetsModel.SNIPPETS_SEARCH_STR);

        final JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));

        // In each pair, element 0 is the command name set as the button name and element 1 is its
        // label. For example, the Cut pair makes a button labelled Cut; updateControls enables it
        // only when canDelete is true.
        for (String[] command : new String[][]{
                {SnippetsControllerAdapter.ADD_FOLDER_SNPIPPETS, "Add Folder"},
                {SnippetsControllerAdapter.ADD_ITEM_SNPIPPETS, "Add Snippet"},
                {SnippetsControllerAdapter.CUT_SNPIPPETS, "Cut"},
                {SnippetsControllerAdapter.COPY_SNPIPPETS, "Copy"},
                {SnippetsControllerAdapter.PASTE_SNPIPPETS, "Paste"},
                {SnippetsControllerAdapter.DELETE_SNPIPPETS, "Delete"},
                {SnippetsControllerAdapter.COPY_FROM_EDITOR_SNPIPPETS, "From Editor"},
                {SnippetsControllerAdapter.SAVE_SNPIPPETS, UiResource.SAVE_LABEL.getValue()}}) {
            final JButton button = new JButton(command[1]);
            button.setName(command[0]);
            _buttons.add(button);
            toolbar.add(button);
        }

        final JPanel searchPanel = new JPanel(new BorderLayout(5, 0));
        // Kept beside the search field rather than in the tool bar, but still listed in _buttons
        // so it is bound like the others.
        final JButton searchButton = new JButton("Find");
        searchButton.setName(SnippetsControllerAdapter.SEARCH_SNPIPPETS);
        _buttons.add(searchButton);
        searchPanel.add(_searchF, BorderLayout.CENTER);
        searchPanel.add(searchButton, BorderLayout.EAST);

        final JPanel left = new JPanel(new BorderLayout(0, 5));
        left.add(searchPanel, BorderLayout.NORTH);
        left.add(new JScrollPane(_tree), BorderLayout.CENTER);

        final JPanel namePanel = new JPanel(new BorderLayout(5, 0));
        namePanel.add(new JLabel("Name:"), BorderLayout.WEST);
        namePanel.add(_nameF, BorderLayout.CENTER);

        final JPanel right = new JPanel(new BorderLayout(0, 5));
        right.add(namePanel, BorderLayout.NORTH);
        right.add(new RTextScrollPane(_codeEditor, false), BorderLayout.CENTER);

        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setDividerLocation(250);

        final ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton toEditorButton = new JButton("Copy to Editor");
        toEditorButton.setName(SnippetsControllerAdapter.COPY_TO_EDITOR_SNPIPPETS);
        final JButton closeButton = new JButton(UiResource.CLOSE_LABEL.getValue());
        closeButton.setName(SnippetsControllerAdapter.CLOSE_SNPIPPETS);
        _buttons.add(toEditorButton);
        _buttons.add(closeButton);
        btnPanel.add(toEditorButton);
        btnPanel.add(closeButton);

        add(toolbar, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(800, 550));
    }

    /**
     * Order matters: the adapter must be set before setLang and the tree model read it. Every
     * component must be added before init. Deferred listeners go on after init.
     */
    public void display(final SnippetsControllerAdapter snippetsControllerAdapter) throws Exception {
        _controllerAdapter = snippetsControllerAdapter;
        _codeEditor.setLang(_controllerAdapter.getSnippetsModel().getLang());

        _controllerBundle = new ControllerBundleSwing(_controllerAdapter, _controllerAdapter.getModel());
        _controllerBundle.addComponent(_nameF);
        _controllerBundle.addComponent(_searchF);
        _controllerBundle.addComponent(_codeEditor);

        for (JButton button : _buttons)
            _controllerBundle.addComponent(button);

        _controllerBundle.init();

        // after each command the buttons follow the current node again
        for (JButton button : _buttons)
            button.addActionListener(e -> SwingUtilities.invokeLater(() -> {
                // The Close command can dispose the dialog and null the bundle; in that case no
                // update is made.
                if (_controllerBundle != null)
                    updateControls();
            }));

        // The JTree first asked for the root when the adapter was still null, so the full tree is
        // announced now.
        _treeModel.changed(true);
        // Selecting the root also makes it current and sets the control states before the dialog
        // appears.
        selectNode(_controllerAdapter.getSnippetsModel().getRoot());

        setVisible(true);
    }

    public void close() {
        dispose();
    }

    @Override
    public void dispose() {
        if (_controllerBundle != null)
            _controllerBundle.free();

        // Nulling makes a repeated dispose and any still pending button update do nothing.
        _controllerBundle = null;

        super.dispose();
    }

    public void addNode(final CodeExample node, final int parentId) {
        // Rebuilds from the root, then selects the new node, which also makes it current.
        _treeModel.changed(true);
        selectNode(node);
    }

    public void refreshNode() {
        _treeModel.changed(false);
        _tree.repaint();
    }

    /**
     * The node must not be null, because an empty path makes the TreePath constructor throw. The
     * path is built root first by inserting each parent at the front; for C under B under root A
     * it becomes [A, B, C].
     */
    public void selectNode(final CodeExample node) {
        final List<Object> path = new ArrayList<Object>();

        for (TreeNode n = node; n != null; n = n.getParent())
            path.add(0, n);

        final TreePath treePath = new TreePath(path.toArray());

        // If the selection changes, the selection listener runs as well.
        _tree.setSelectionPath(treePath);
        _tree.scrollPathToVisible(treePath);
        // selecting the selected node again fires nothing, so the node is made current here too
        _controllerAdapter.getSnippetsModel().setCurrentNode(node);
        updateControls();
    }

    public void deleteNode() {
        _treeModel.changed(true);
        // Selects whatever node the model holds as current after the deletion, so that node must
        // not be null (see selectNode).
        selectNode(_controllerAdapter.getSnippetsModel().getCurrentNode());
    }

    public void confirmCutNode(final CodeExample node) {
        DefaultOptionsHandler.instance().handleOptions(this, "Cut \"" + node.getName() + "\"?",
                JOptionPane.QUESTION_MESSAGE, e -> {
                    // The node is cut only when the answer's action command is YES; any other
                    // answer leaves it in place.
                    if ("YES".equals(e.getActionCommand()))
                        _controllerAdapter.cut(node);
                });
    }

    public void confirmDeleteNode(final CodeExample node) {
        DefaultOptionsHandler.instance().handleOptions(this, "Delete \"" + node.getName() + "\"?",
                JOptionPane.QUESTION_MESSAGE, e -> {
                    // Deletion happens only on YES, as with cut.
                    if ("YES".equals(e.getActionCommand()))
                        _controllerAdapter.delete(node);
                });
    }

    public void updateControls() {
        if (_controllerAdapter == null)
            return;

        _codeEditor.setEditable(_controllerAdapter.canEdit());
        // The name field follows canDelete, not canEdit, so its editability matches the Cut and
        // Delete buttons.
        _nameF.setEditable(_controllerAdapter.canDelete());

        // Add Folder, Add Snippet, Save, Find and Close match no branch, so this method never
        // changes their state.
        for (JButton button : _buttons) {
            final String name = button.getName();

            if (SnippetsControllerAdapter.CUT_SNPIPPETS.equals(name) || SnippetsControllerAdapter.DELETE_SNPIPPETS.equals(name))
                button.setEnabled(_controllerAdapter.canDelete());
            else if (SnippetsControllerAdapter.COPY_SNPIPPETS.equals(name))
                button.setEnabled(_controllerAdapter.canCopy());
            else if (SnippetsControllerAdapter.PASTE_SNPIPPETS.equals(name))
                button.setEnabled(_controllerAdapter.canPaste());
            else if (SnippetsControllerAdapter.COPY_FROM_EDITOR_SNPIPPETS.equals(name))
                button.setEnabled(_controllerAdapter.canCopyFromEditor());
            else if (SnippetsControllerAdapter.COPY_TO_EDITOR_SNPIPPETS.equals(name))
                button.setEnabled(_controllerAdapter.canCopyToEditor());
        }
    }
}
