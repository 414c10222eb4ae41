/*
 * A Swing panel that shows a search toolbar (a text field plus a drop-down find button) above a
 * scrollable NodesTree, with events routed through a TreeControllerAdapter. The constructor builds
 * and lays out the widgets. init fills the button's menu with the extended-search and filter items
 * plus one jump item per top node, then registers those items with the adapter. registerControls
 * registers the field, button and tree. free removes the same components and whatever menu items
 * the button currently holds, then drops the controller adapters.
 */
package com.solnolix.ide.widget.nodeselector.view.swing;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.nodeselector.controller.TreeControllerAdapter;
import com.solnolix.ide.widget.nodeselector.resource.NodeSelectorResource;
import com.solnolix.ide.widget.nodeselector.view.NodesTreeView;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.ImageLocator;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.DropDownButton;
import com.solnolix.ui.swing.common.StringSelectField;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Tree view as a panel.
 * <p/>
 * The tree is shown inside a {@link NodesTree} below the {@link
 * StringSelectField} with a search text field and a drop down button.
 */
public class NodesTreePanelSwing extends ContentPanel implements NodesTreeView {
    /**
     * Holds a nodes tree inside of a scroll pane.
     */
    private final JScrollPane _treeScrollPane;
    /**
     * Search field.
     */
    private final TTextField _searchTextField;
    /**
     * Drop down search button.
     */
    private final DropDownButton _searchButton;
    /**
     * The nodes tree instance.
     */
    private final NodesTree _nodesTree;
    /**
     * Extended search menu item.
     */
    private final JMenuItem _extendedSearchMenuItem;
    /**
     * Filter menu item.
     */
    private final JMenuItem _filterMenuItem;

    /**
     * Turns icon resource paths into icons for the button and menu items. It is fetched once from
     * ObjectFactory, and init uses it again for each top node's icon.
     */
    private final ImageLocator<Icon> _imageLocator;
    /**
     * Controller adapter. Handles events and performs actions and connects
     * view
     * with controller.
     */
    private TreeControllerAdapter _controllerAdapter;

    /**
     * Passes a null suffix, so every component name in the other constructor is built from
     * Utils.makeString(null).
     */
    public NodesTreePanelSwing() {
        this(null, false);
    }

    /**
     * Creates new form NodesTreePanelSwing
     *
     * @param suffix     - suffix for unique name of component.
     * @param needPopups - not used.
     */
    public NodesTreePanelSwing(final String suffix, boolean needPopups) {
        super(new GridBagLayout());

        // Created before any widget so that init, registerControls and free have an adapter.
        // setControllerAdapter can replace it later.
        _controllerAdapter = new TreeControllerAdapter(this);

        _imageLocator = ObjectFactory.instance().get(ImageLocator.class.getName(),
                null, ImageLocator.class, true);

        _searchTextField = new TTextField();
        // Each name is a fixed prefix plus the suffix, so several panels can give their components
        // distinct names.
        _searchTextField.setName("searchstr" + Utils.makeString(suffix));

        _extendedSearchMenuItem = new JMenuItem(NodeSelectorResource.EXTENDED_SEARCH_LABEL.getValue(),
                _imageLocator.get(IdeResource.EXT_SEARCH_ICON.getValue()));
        _extendedSearchMenuItem.setName("extendedsearchnode" + Utils.makeString(suffix));

        _filterMenuItem = new JMenuItem(NodeSelectorResource.FILTER_LABEL.getValue(),
                _imageLocator.get(IdeResource.FILTER_ICON.getValue()));
        _filterMenuItem.setName("filternodes" + Utils.makeString(suffix));
        // Starts disabled. updateContols enables it only when the current parent node supports
        // filtering its children.
        _filterMenuItem.setEnabled(false);

        // Built with no menu items. init supplies the list later through setMenuItems.
        _searchButton = new DropDownButton(_imageLocator.get(UiResource.FIND_ICON.getValue()), (List) null);
        _searchButton.setName("searchnode" + Utils.makeString(suffix));
        _searchButton.setToolTipText(NodeSelectorResource.SEARCH_TOOLTIP.getValue());

        final StringSelectField searchToolbar = new StringSelectField(_searchTextField, _searchButton);
        final JPanel treePanel = new JPanel(new BorderLayout());

        _nodesTree = new NodesTree();
        _nodesTree.setName("nodes" + Utils.makeString(suffix));
        // A client property for the Quaqua look and feel. Zero insets remove the extra visual
        // margin around the tree, and the scroll pane gets the same setting below.
        _nodesTree.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));

        _treeScrollPane = new JScrollPane(_nodesTree);
        _treeScrollPane.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));

        treePanel.add(_treeScrollPane, BorderLayout.CENTER);

        // Row 0 has weighty 0, so the toolbar keeps its preferred height and only stretches
        // horizontally. Row 1 has weight 1 in both directions, so the tree panel takes all the
        // extra space.
        add(searchToolbar, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 0, 0), 0, 0));

        add(treePanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 0, 0), 0, 0));

        // The true flag makes the stroke fire when Enter is released, not when it is pressed.
        final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);

        // WHEN_FOCUSED limits this to the search field having focus. doClick fires the find
        // button's action, the same as clicking it.
        _searchTextField.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _searchButton.doClick();
            }
        }, ks, JComponent.WHEN_FOCUSED);

    }


    /**
     * Shows the extended search dialog.
     */
    public void extendedSearch(final IdeModel ideModel, final TreeControllerAdapter adapter) {
        ExtendedSearchDialogSwing.showDialog(ideModel, adapter);
    }

    public void free(final View view) {
        // Reverses registerControls and registerMenuItems. The menu items are taken from the
        // button's current list, so they must still be in place at this point.
        _controllerAdapter.removeComponent(view,
                _searchTextField);
        _controllerAdapter.removeComponent(view,
                _searchButton);
        _controllerAdapter.removeComponent(view,
                _nodesTree);

        unRegisterMenuItems(view);

        _controllerAdapter.removeControllerAdapters(view);
    }

    public TTextField getSearchField() {
        return _searchTextField;
    }

    public NodesTree getTree() {
        return _nodesTree;
    }

    /**
     * {@inheritDoc}
     */
    public void init(final View view) {
        _controllerAdapter.init(view.getController());

        // The two fixed items always come first. Top-node jump items follow, preceded by one
        // null-text item.
        final List<JMenuItem> menuItems = new ArrayList<JMenuItem>();

        menuItems.add(_extendedSearchMenuItem);
        menuItems.add(_filterMenuItem);

        final List<IdeNode> nodes = _controllerAdapter.getTopNodes(view);

        int index = 0;
        // The flag lets only one null-text item in, just before the first node. With no top nodes,
        // neither that item nor any jump item is added.
        boolean needSeparator = true;

        for (IdeNode node : nodes) {
            if (needSeparator) {
                menuItems.add(new JMenuItem((String) null));
                needSeparator = false;
            }

            final JMenuItem item = new JMenuItem(node.getDisplayName(), _imageLocator.get(node.getIconPath()));
            // Names are numbered in the order the adapter returned the nodes. For example, three
            // top nodes give jumptonode0, jumptonode1 and jumptonode2.
            item.setName("jumptonode" + (index++));

            menuItems.add(item);
        }

        _searchButton.setMenuItems(menuItems);

        // Must come after setMenuItems, because registerMenuItems reads the list back from the
        // button rather than using the local one.
        registerMenuItems(view);

        SwingUtils.requestFocus(_searchTextField);
    }


    /**
     * {@inheritDoc}
     */
    public void registerControls(final View view) {
        _controllerAdapter.addControllerAdapters(view);

        // Unlike the button and the tree, the search field is registered with an extra long
        // argument.
        _controllerAdapter.addComponent(view,
                _searchTextField, 2L);

        _controllerAdapter.addComponent(view,
                _searchButton);

        _controllerAdapter.addComponent(view,
                _nodesTree);
    }

    private void registerMenuItems(final View view) {
        // Registers every item the button holds, including the fixed items and the null-text item.
        // A null list registers nothing.
        final List<JMenuItem> menuItems = _searchButton.getMenuItems();

        if (menuItems != null) {
            for (JMenuItem item : menuItems) {
                _controllerAdapter.addComponent(view,
                        item);
            }
        }
    }

    /**
     * Set focus on search text field.
     */
    public void requestSearch() {
        _searchTextField.requestFocusInWindow();
    }

    /**
     * Selects provided node.
     *
     * @param node - node to select.
     */
    public void selectNode(final IdeNode node, boolean fromRoot) {
        // When fromRoot is true, the tree looks for the node starting at the root. Otherwise it
        // starts from the currently selected node.
        if (fromRoot)
            _nodesTree.selectNode(node);
        else
            _nodesTree.selectNode(node, _nodesTree.getSelectedNode());
    }

    /**
     * Only later calls use the new adapter. Anything the old adapter registered in init or
     * registerControls stays with it.
     */
    public void setControllerAdapter(final TreeControllerAdapter value) {
        _controllerAdapter = value;
    }

    /**
     * Activate/deactivate filter. If filter is in effect then only nodes that
     * are pass filter will be visible in the tree.
     *
     * @param isFilterActive - flag that indicates if filter is active or not.
     */
    public void setFilter(final boolean isFilterActive) {
        _nodesTree.setFilter(isFilterActive);
    }

    private void unRegisterMenuItems(final View view) {
        // Mirrors registerMenuItems. If init has since replaced the menu list, only the items now
        // on the button are removed.
        final List<JMenuItem> menuItems = _searchButton.getMenuItems();

        if (menuItems != null) {

            for (javax.swing.JMenuItem item : menuItems) {
                _controllerAdapter.removeComponent(view,
                        item);
            }

        }
    }

    public void updateContols(final IdeNode parent) {
        // A null parent disables the filter item. Otherwise the item follows
        // parent.supportsFilterForChildren().
        _filterMenuItem.setEnabled(parent != null ? parent.supportsFilterForChildren() : false);
    }

    @Override
    public void updateKeyMapping() {
        // Installs the adapter's action map, together with the input map the key mapping builds
        // for this panel, as key bindings on the panel.
        SwingUtils.addKeyBinding(this, _controllerAdapter.getKeyMapping().getActionMap(),
                _controllerAdapter.getKeyMapping().getInputMap(this));
    }
}
