/*
 * Hosts one editor tab per open ETL scenario node inside a closable tabbed pane, with open and
 * save buttons above it. The node manager of the shared EtlScenarioControllerAdapter holds the
 * open nodes, and its indexes are used directly as tab indexes, so addTab and removeTab change
 * both lists together and at matching positions. Every selection change runs tabChanged, which
 * makes the selected tab's node current in the node manager, refreshes titles and controls, and
 * reapplies the cursor. Text, search, cursor and focus calls go to the selected tab and do nothing
 * or return null when no tab is open.
 */
package com.solnolix.ide.node.etl.view.swing;

import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.controller.EtlScenarioControllerAdapter;
import com.solnolix.ide.node.etl.resource.EtlScenarioResource;
import com.solnolix.ide.node.etl.view.EtlScenarioNodeEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.mvc.view.View;
import com.solnolix.resource.Resource;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.util.log.Logger;

import java.awt.BorderLayout;
import java.awt.Point;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing implementation of the EtlScenarioNode editor
 */
public class EtlScenarioNodeEditorSwing extends IdeContentPanel implements
        EtlScenarioNodeEditor {

    /**
     * Created in createToolBar, which the constructor calls, so both buttons exist before
     * registerControls or updateControls use them.
     */
    private TButton _openButton; // open scenario button
    private TButton _saveButton; // save scenario button

    /**
     * Passed to every tab this editor creates, so the editor and its tabs share one node manager
     * and one current node, which drive titles, button states and which scenario is opened.
     */
    private final EtlScenarioControllerAdapter _controllerAdapter = new
            EtlScenarioControllerAdapter(
            this);

    /**
     * Closing a tab from the pane goes through removeTab(int), so the tab is freed and its node
     * dropped from the node manager along with the tab.
     */
    private TTabbedPane _tabbedPane = new TTabbedPane() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void requesTabClose(int index) {
            EtlScenarioNodeEditorSwing.this.removeTab(index);
        }
    };

    // ----------------------------------------------------------- constructors

    public EtlScenarioNodeEditorSwing() {
        super(new BorderLayout());

        // Fires whenever the selected index changes, including changes caused by adding or
        // removing tabs, so the current node follows the visible tab.
        _tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent evt) {
                tabChanged();
            }
        });

        add(createToolBar(), "North");

        final JPanel main = new JPanel(new BorderLayout());
        main.setBorder(new EmptyBorder(3, 3, 2, 3));

        main.add(_tabbedPane, BorderLayout.CENTER);

        add(main, "Center");
    }

    // ---------------------------------------------------------- implementation

    /**
     * {@inheritDoc}
     */
    @Override public void addTab(final IdeNode ideNode) {
        IdeNode candidate = ideNode;

        // Anything that is not an EtlScenarioNode, null included, only refreshes the UI and opens
        // nothing.
        if (!(candidate instanceof EtlScenarioNode)) {
            updateUi();
            return;
        }

        // The pane is hidden once its last tab is removed, so it is shown again before a tab is
        // added or selected.
        if (!_tabbedPane.isVisible())
            _tabbedPane.setVisible(true);

        // The node manager resolves the given node to the scenario node it tracks; a negative
        // index from getNodeIndex means no tab is open for it yet.
        final EtlScenarioNode scenarioNode =
                _controllerAdapter.getNodeManager().getNode(candidate);

        int index = _controllerAdapter.getNodeManager().getNodeIndex(
                scenarioNode);

        try {
            if (index < 0 && candidate != null) {

                // The node must be in the node manager before the tab is added: for the first tab
                // the pane selects it by itself and fires the change listener, and tabChanged then
                // looks the node up by that same index.
                _controllerAdapter.getNodeManager().addNode(scenarioNode);

                final EtlScenarioTabSwing editor = new EtlScenarioTabSwing(
                        _controllerAdapter);

                _tabbedPane.addTab(scenarioNode.getName(), null, editor,
                        scenarioNode.getName(), true);

                // Whether the pane or this call changes the selection, tabChanged has already made
                // the new node current and refreshed the UI before openScenario runs, which is why
                // this branch returns without its own updateUi.
                _tabbedPane.setSelectedIndex(_tabbedPane.getTabCount() - 1);

                _controllerAdapter.openScenario(_controllerAdapter.getNode());

                editor.doRequestFocus(false);

                return;
            } else if (candidate != null) {
                // An already open scenario only has its tab selected, which again goes through
                // tabChanged when the selection actually changes.
                _tabbedPane.setSelectedIndex(index);
            }
        } catch (Exception e) {
            // Failures while adding or opening are logged with the general error message at level
            // 3, and the UI is still refreshed below.
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(),
                    e);
        }

        updateUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void close(final View comp) {
        // Only the controller adapter is deactivated; the given view is not used and open tabs
        // stay in place.
        _controllerAdapter.deactivate();
    }

    /**
     * {@inheritDoc}
     *
     * Create editor's tool bar.
     */
    @Override
    public TToolBar createToolBar() {
        final TToolBar etlToolbar = new TToolBar();

        // Each button gets a command id, normal and disabled icons and a tooltip; whether it is
        // enabled is decided later by updateControls.
        _openButton = etlToolbar.addButton("openscenariocmd",
                "",
                null,
                ImageLocatorSwing.getIcon(IdeResource.OPEN_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.OPEN_DISABLED_ICON.getValue()),
                EtlScenarioResource.OPEN_SCENARIO_TOOLTIP.getValue(),
                null, 5, true);

        _saveButton = etlToolbar.addButton("savescenariocmd",
                "",
                null,
                ImageLocatorSwing.getIcon(IdeResource.SAVE_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.SAVE_DISABLED_ICON.getValue()),
                EtlScenarioResource.SAVE_SCENARIO_TOOLTIP.getValue(),
                null, 0, true);

        etlToolbar.addSpacer();

        etlToolbar.addHorizSeparator(0);

        setToolBar(etlToolbar);

        return etlToolbar;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void display() {
        // Prefers the IDE's current node when it is a scenario node, otherwise the node manager's
        // current node; addTab then opens a tab for it or selects the existing one, and focus is
        // requested with forced syntax parsing.
        IdeNode ideNode = _controllerAdapter.getNodeManager().getCurrentNode();

        final IdeNode currentNode = _controllerAdapter.getIdeControllerAdapter()
                .getCurrentNode();

        if (currentNode instanceof EtlScenarioNode)
            ideNode = currentNode;

        addTab(ideNode);
        doRequestFocus(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void doRequestFocus(boolean forceSyntaxParsing) {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        tab.doRequestFocus(forceSyntaxParsing);
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getCommonPropertyName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override public PluginControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override public Point getCursorPosition() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return null;

        return tab.getCursorPosition();
    }

    @Override public String getDialect() {
        return "etl";
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getEditorId() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return null;

        return tab.getEditorId();
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getLang() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return null;

        return tab.getLang();
    }

    /**
     * {@inheritDoc}
     */
    @Override public int getNumberOfPanels() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public EtlScenarioTabSwing getSelectedTab() {
        // The selected index is -1 when no tab is open, which getTab turns into null.
        return getTab(_tabbedPane.getSelectedIndex());
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getSelectedText() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return null;

        return tab.getSelectedText();
    }

    /**
     * {@inheritDoc}
     */
    public EtlScenarioTabSwing getTab(final int index) {
        // Out-of-range indexes, -1 included, give null instead of an exception; the cast holds
        // because each tab added by addTab holds an EtlScenarioTabSwing.
        if (index < 0 || index >= _tabbedPane.getTabCount())
            return null;

        return (EtlScenarioTabSwing) _tabbedPane.getComponentAt(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getText() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return null;

        return tab.getText();
    }

    /**
     * {@inheritDoc}
     */
    @Override public TextEditor getTextEditor() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return null;

        return tab.getTextEditor();
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getWordAtCursor(final Set<Character> terminators) {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return null;

        return tab.getWordAtCursor(terminators);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void init(final View comp, final IdeNode ideNode,
            final IdeControllerAdapter controllarAdapter)
            throws Exception {
        // Only the first controller adapter passed in is kept; later calls leave it unchanged, and
        // the view and node arguments are not used.
        if (_controllerAdapter.getIdeControllerAdapter() == null)
            _controllerAdapter.setIdeControllerAdapter(controllarAdapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean isEditable() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        return tab != null && tab.isEditable();
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean keepAlive() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void refreshEditor() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        tab.refreshEditor();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void registerControls(final View comp) {
        // Registers both toolbar buttons and the adapter's controller adapters with the view;
        // unRegisterControls undoes the same steps.
        super.registerControls(comp);

        _controllerAdapter.addComponent(comp, _openButton);
        _controllerAdapter.addComponent(comp, _saveButton);

        _controllerAdapter.addControllerAdapters(comp);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void removeTab(final IdeNode ideNode) {
        // The cast requires an EtlScenarioNode; a node without an open tab gives a negative index
        // and nothing is removed.
        final int index =
                _controllerAdapter.getNodeManager().getNodeIndex((EtlScenarioNode) ideNode);

        if (index < 0)
            return;

        removeTab(index);
    }

    /**
     * {@inheritDoc}
     */
    public void removeTab(final int index) {
        final EtlScenarioTabSwing tab = getTab(index);

        if (tab == null)
            return;

        // The tab is freed and its node removed before the tab itself, because removeTabAt can
        // move the selection and fire tabChanged, which reads the node manager by the new index.
        // Example: with tabs 0, 1 and 2 and tab 1 selected, closing tab 0 moves the selection to
        // index 0, which must already map to the node that was at index 1.
        tab.free();

        _controllerAdapter.getNodeManager().removeNode(index);

        _tabbedPane.removeTabAt(index);

        // An empty pane is hidden; addTab shows it again.
        if (_tabbedPane.getTabCount() == 0)
            _tabbedPane.setVisible(false);

        // Called explicitly because a removal that keeps the selected index, such as closing a tab
        // after the selected one, fires no change event.
        tabChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void replace(final TextEditorSearch filter) {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        tab.replace(filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void replaceAll(final TextEditorSearch filter) {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        tab.replaceAll(filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void search(final TextEditorSearch filter) {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        tab.search(filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void setCursorPosition(final Point point,
            final boolean forceSyntaxParsing) {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        tab.setCursorPosition(point, forceSyntaxParsing);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void setText(final String text) {
        final EtlScenarioTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        tab.setText(text);
    }

    /**
     * Makes the node of the selected tab current and refreshes the UI.
     */
    public void tabChanged() {
        // Index -1, when no tab is left, clears the current node.
        final int index = _tabbedPane.getSelectedIndex();

        if (index >= 0)
            _controllerAdapter.getNodeManager().setCurrentNode(_controllerAdapter.getNodeManager()
                    .getNode(index));
        else
            _controllerAdapter.getNodeManager().setCurrentNode(null);

        updateUi();

        // Reapplies the selected tab's own cursor position with forced syntax parsing; with no tab
        // both calls do nothing.
        setCursorPosition(getCursorPosition(), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void unRegisterControls(final View comp) {
        super.unRegisterControls(comp);

        _controllerAdapter.removeComponent(comp, _openButton);
        _controllerAdapter.removeComponent(comp, _saveButton);

        _controllerAdapter.removeControllerAdapters(comp);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void updateControls() {
        final EtlScenarioTabSwing tab = getSelectedTab();

        // With no tab open, both buttons are disabled and nothing else is updated.
        if (tab == null) {
            _openButton.setEnabled(false);
            _saveButton.setEnabled(false);

            return;
        }

        // The file label shows the current node's scenario file name; open needs the node to be
        // both persistable and editable, while save only needs it to be editable.
        tab.setTitle(
                EtlUtils.getFileName(_controllerAdapter.getNode().getScenarioFileName()));

        _openButton.setEnabled(
                _controllerAdapter.getNode().canBePersisted() && _controllerAdapter.getNode()
                        .isEditable());

        _saveButton.setEnabled(_controllerAdapter.getNode().isEditable());
    }

    /**
     * {@inheritDoc}
     */
    @Override public void updateLog(final String text, final int line,
            final int column) {
        // Reads the selected component directly, which is null when no tab is open.
        final EtlScenarioTabSwing tab = (EtlScenarioTabSwing) _tabbedPane
                .getSelectedComponent();
        if (tab == null)
            return;

        tab.updadeLog(text, line, column);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void updateUi() {
        final int index = _tabbedPane.getSelectedIndex();

        // Only the selected tab is renamed, from the adapter's current node, so other tabs keep
        // the title they had while they were selected.
        if (index >= 0)
            _tabbedPane.setTitleAt(index, _controllerAdapter.getNode().getName());

        super.updateUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IdeNode validate(final IdeNode ideNode) {
        // Returns the given node unchanged.
        return ideNode;
    }

}
