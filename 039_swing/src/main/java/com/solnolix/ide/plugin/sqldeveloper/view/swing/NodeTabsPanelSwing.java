package com.solnolix.ide.plugin.sqldeveloper.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.NodeManager;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.util.DataSetRowSorter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

/**
 * What the SQL editor and the data viewer share: a tool bar over a tab per node of the controller
 * adapter's node manager (tab i shows node i, so nodes and tabs are added and removed together),
 * and the grid methods of a data-set table, which act on the grid of the selected tab.
 *
 * @param <N> node class of the tabs
 * @param <C> component of a tab
 */
public abstract class NodeTabsPanelSwing<N extends IdeNode, C extends Component> extends IdeContentPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Tool bar controls bound to the panel's controller adapter; createToolBar adds them.
     */
    protected final List<Component> _controls = new ArrayList<>();

    /**
     * Closing a tab goes through removeTab, so the node manager drops the node of the same index.
     */
    protected final TTabbedPane _tabbedPane = new TTabbedPane() {
        private static final long serialVersionUID = 1L;

        @Override
        public void requesTabClose(final int index) {
            removeTab(index);
        }
    };

    private IdeControllerAdapter _ideControllerAdapter = null;

    /**
     * Lays out the tool bar (createToolBar) over the tabs.
     */
    protected NodeTabsPanelSwing() {
        super(new BorderLayout());

        _tabbedPane.setVisible(false);
        _tabbedPane.addChangeListener(e -> tabChanged());

        final JPanel main = new JPanel(new BorderLayout());
        main.setBorder(new EmptyBorder(3, 3, 2, 3));
        main.add(_tabbedPane, BorderLayout.CENTER);

        add(createToolBar(), BorderLayout.NORTH);
        add(main, BorderLayout.CENTER);
    }

    /**
     * @return the node manager of the controller adapter
     */
    protected abstract NodeManager<N, ?> getNodeManager();

    /**
     * @return the title of the node's tab
     */
    protected abstract String getTabName(N node);

    /**
     * @return the component of a new tab for the node, added to the node manager already
     */
    protected abstract C createTab(N node) throws Exception;

    /**
     * @return the grid of the selected tab, or null
     */
    protected abstract DataSetTable getGrid();

    /**
     * @return true when the node (null when the IDE node has none) gets a tab
     */
    protected boolean accepts(final N node) {
        return node != null;
    }

    /**
     * Called when the new tab is selected, the tab count updated.
     */
    protected void tabAdded(final C tab) {
    }

    /**
     * Called before the tab and its node are removed.
     */
    protected void tabClosing(final C tab) {
    }

    /**
     * Called when the node of the selected tab (index -1 for none) has been made current.
     */
    protected void tabSelected(final int index) {
    }

    /**
     * Opens a tab for the node the IDE node belongs to, or selects its tab.
     */
    public void addTab(final IdeNode ideNode) {
        final N node = getNodeManager().getNode(ideNode);

        if (!accepts(node)) {
            updateUi();
            return;
        }

        final int index = getNodeManager().getNodeIndex(node);

        if (index >= 0) {
            _tabbedPane.setSelectedIndex(index);
            return;
        }

        try {
            // the node goes first: selecting the new tab makes the node of its index current
            getNodeManager().addNode(node);

            final C tab = createTab(node);
            final String name = getTabName(node);

            _tabbedPane.setVisible(true);
            _tabbedPane.addTab(name, null, tab, name, true);
            _tabbedPane.setSelectedIndex(_tabbedPane.getTabCount() - 1);

            tabAdded(tab);
        } catch (Exception ex) {
            // a node without a tab would shift the indexes of the nodes after it
            final int added = getNodeManager().getNodeIndex(node);

            if (added >= _tabbedPane.getTabCount())
                getNodeManager().removeNode(added);

            DefaultExceptionHandler.instance().handleException(3, this,
                    SqlDeveloperResource.ERROR_EXECUTING_SQL_MSG.getValue(), ex);
        } finally {
            updateUi();
        }
    }

    /**
     * Opens a tab for the IDE's current node when it belongs to a node of this panel, else shows
     * the tab last used.
     */
    @Override
    public void display() {
        IdeNode node = getNodeManager().getCurrentNode();

        if (_ideControllerAdapter != null && getNodeManager().getNode(_ideControllerAdapter.getCurrentNode()) != null)
            node = _ideControllerAdapter.getCurrentNode();

        addTab(node);
    }

    @Override
    public String getCommonPropertyName() {
        return null;
    }

    @Override
    public int getNumberOfPanels() {
        return 1;
    }

    /**
     * @return the selected tab, or null
     */
    public C getSelectedTab() {
        return getTab(_tabbedPane.getSelectedIndex());
    }

    /**
     * @return the tab at the index, or null when out of range
     */
    @SuppressWarnings("unchecked")
    public C getTab(final int index) {
        return index < 0 || index >= _tabbedPane.getTabCount() ? null : (C) _tabbedPane.getComponentAt(index);
    }

    /**
     * Keeps the first IDE controller adapter.
     */
    @Override
    public void init(final View view, final IdeNode ideNode, final IdeControllerAdapter ideControllerAdapter)
            throws Exception {
        if (_ideControllerAdapter == null)
            _ideControllerAdapter = ideControllerAdapter;
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void registerControls(final View view) {
        super.registerControls(view);

        for (Component control : _controls)
            getControllerAdapter().addComponent(view, control);

        getControllerAdapter().addControllerAdapters(view);
    }

    /**
     * Closes the tab at the index.
     */
    public void removeTab(final int index) {
        final C tab = getTab(index);

        if (tab == null)
            return;

        tabClosing(tab);

        // the node first: removing the tab selects another one, whose node is read by index
        getNodeManager().removeNode(index);

        _tabbedPane.removeTabAt(index);

        tabChanged();
    }

    /**
     * Makes the node of the selected tab current.
     */
    public void tabChanged() {
        final int index = _tabbedPane.getSelectedIndex();

        getNodeManager().setCurrentNode(index >= 0 ? getNodeManager().getNode(index) : null);
        tabSelected(index);

        updateUi();
    }

    @Override
    public void unRegisterControls(final View view) {
        super.unRegisterControls(view);

        for (Component control : _controls)
            getControllerAdapter().removeComponent(view, control);

        getControllerAdapter().removeControllerAdapters(view);
    }

    @Override
    public IdeNode validate(final IdeNode ideNode) {
        return ideNode;
    }

    // ------------------------------------------------------------ grid of the selected tab

    public DataSet getDataSet() {
        return getGrid() != null ? getGrid().getDataSet() : null;
    }

    public DataSetRowSorter getDataSetRowSorter() {
        return getGrid() != null ? getGrid().getDataSetRowSorter() : null;
    }

    public DataSet getSelectedDataSet() {
        return getGrid() != null ? getGrid().getSelectedDataSet() : null;
    }

    public int getSelectedColumn() {
        return getGrid() != null ? getGrid().getSelectedColumn() : -1;
    }

    public int getSelectedRow() {
        return getGrid() != null ? getGrid().getSelectedRow() : -1;
    }

    public TableModel getTableModel() {
        return getGrid() != null ? getGrid().getTableModel() : null;
    }

    public String getTableName() {
        return getGrid() != null ? getGrid().getTableName() : null;
    }

    public Object getValueAt(final int row, final int column) {
        return getGrid() != null ? getGrid().getValueAt(row, column) : null;
    }

    public void setDataSet(final DataSet dataSet) {
        if (getGrid() != null)
            getGrid().setDataSet(dataSet);
    }

    public void setSelectedCell(final int row, final int column) {
        if (getGrid() != null)
            getGrid().setSelectedCell(row, column);
    }

    public void setSelectedRow(final int row) {
        if (getGrid() != null)
            getGrid().setSelectedRow(row);
    }
}
