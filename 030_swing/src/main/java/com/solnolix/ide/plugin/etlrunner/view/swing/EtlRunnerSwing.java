/*
 * Shows one closable tab per ETL scenario node, with a toolbar holding add, refresh and run
 * buttons and a row-count info panel. The node manager's node list is kept index-aligned with the
 * tabs: addTab appends a node and a tab together, and removeTab drops both at the same index. Each
 * selection change runs tabChanged, which makes the selected tab's node current and refreshes the
 * buttons. registerControls must run before any tab is added, because tabs are initialised and
 * freed against the stored view. Log, last-SQL and action updates go to the selected tab and are
 * ignored when there is none.
 */
package com.solnolix.ide.plugin.etlrunner.view.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.plugin.etlrunner.controller.EtlRunnerControllerAdapter;
import com.solnolix.ide.plugin.etlrunner.controller.EtlRunnerDataControllerAdapter;
import com.solnolix.ide.plugin.etlrunner.resource.EtlRunnerResource;
import com.solnolix.ide.plugin.etlrunner.view.EtlRunner;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.KeyValue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing ETL runner view.
 */
public class EtlRunnerSwing extends IdeContentPanel implements EtlRunner {
  private EtlRunnerControllerAdapter _controllerAdapter = null;
  /**
   * Set by the first init call only; later calls keep the first adapter. display reads it, so init
   * must run before display.
   */
  private IdeControllerAdapter _ideControllerAdapter = null;
  private TButton _addButton;
  private TButton _refreshButton;
  private TButton _runButton;
  private JPanel _infoPanel;
  private JLabel _infoLabel;
  private Component _infoSeparator;

  /**
   * Tab index i always shows the node at index i of the node manager, and every tab component is
   * an EtlRunnerTabSwing.
   */
  private final TTabbedPane _tabbedPane;

  /**
   * Stored by registerControls and used by addTab, close and removeTab to initialise and free
   * tabs.
   */
  private View _view = null;

  /**
   * Constructor.
   */
  public EtlRunnerSwing() {
    super(new BorderLayout());

    _controllerAdapter = null;


    // requesTabClose goes through removeTab, so the tab's registrations are freed and its node
    // removed, rather than only dropping the component.
    _tabbedPane = new TTabbedPane() {
      public void requesTabClose(int index) {
        EtlRunnerSwing.this.removeTab(index);
      }
    };

    // Stays hidden until updateControls finds at least one tab.
    _tabbedPane.setVisible(false);
    // Any selection change, including those caused by adding or removing tabs, resyncs the current
    // node and the buttons.
    _tabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent evt) {
        tabChanged();
      }
    });

    final JPanel internal = new JPanel(new BorderLayout());
    internal.setBorder(new EmptyBorder(3, 3, 2, 3));
    internal.add(_tabbedPane, BorderLayout.CENTER);

    add(createToolBar(), BorderLayout.NORTH);
    add(internal, BorderLayout.CENTER);

    // The adapter is created last; createToolBar does not use it.
    _controllerAdapter = new EtlRunnerControllerAdapter(this);
  }

  /**
   * {@inheritDoc}
   */
  public void addTab(final IdeModel ideModel,
                     final NodeSelectorCallback nodeSelector) {
    // Opens a node selector limited to the adapter's selectable nodes; the chosen node is handed
    // to the callback, not opened here.
    NodeSelectorDialogSwing.showDialog(ideModel,
        _controllerAdapter.getSelectable(), nodeSelector);
  }

  /**
   * {@inheritDoc}
   */
  public boolean addTab(final IdeNode node) {
    // Null and non-scenario nodes are rejected, but the buttons are still refreshed.
    if (!(node instanceof EtlScenarioNode)) {
      updateUi();
      return false;
    }

    try {
      // getNodeIndex gives a negative value when the node has no open tab yet.
      final EtlScenarioNode newNode =
          _controllerAdapter.getNodeManager().getNode(node);
      final int i =
          _controllerAdapter.getNodeManager().getNodeIndex((newNode));

      if (i < 0 && node != null) {
        // The node is appended before the tab so both lists grow at the same end and their indices
        // stay equal.
        _controllerAdapter.getNodeManager().addNode(newNode);

        final EtlRunnerTabSwing tab = new EtlRunnerTabSwing(_controllerAdapter);

        final String name = _controllerAdapter.getTabName(newNode);
        _tabbedPane.addTab(name, null, tab, name, true);
        // Selecting the new tab triggers tabChanged, so newNode becomes current before tab.init
        // populates the tab from it.
        _tabbedPane.setSelectedIndex(_tabbedPane.getTabCount() - 1);

        tab.init(_view);

        _controllerAdapter.doneParsing();

        return true;
      } else if (node != null) {
        _tabbedPane.setSelectedIndex(i);
        // have to call refresh
        _controllerAdapter.refresh(_view.getController(), this, null);
      }
    } catch (Exception e) {
      // Any failure while looking up or building the tab is reported with the scenario parsing
      // error message, and no tab is reported as added.
      DefaultExceptionHandler.instance().handleException(3, this,
          EtlResource.SCENARIO_PARSING_ERROR_MSG.getValue(), e);
      return false;
    } finally {
      // Runs on every path, including the successful return, so the buttons and the tabbed pane
      // visibility follow the new tab count.
      updateUi();
    }

    // Reached when the scenario was already open: its tab is selected and refreshed, yet false is
    // returned because nothing new was added.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public void close(final View view) {
    // Frees each tab's registrations against the stored view, not the passed one; the tabs
    // themselves stay in the pane.
    for (int i = 0; i < _tabbedPane.getTabCount(); i++) {
      getTab(i).free(_view);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void confirmExecute(final String question) {
    // A result of 0 is the Yes answer; No or closing the dialog leaves the scenario unexecuted.
    if (0 == javax.swing.JOptionPane.showConfirmDialog(this,
        question,
        SystemConfig.instance().getTitle("Data Explorer"),
        javax.swing.JOptionPane.YES_NO_OPTION)) {
      _controllerAdapter.executeEtlScenario();
    }
  }

  /**
   * Creates a tool bar.
   *
   * @return a tool bar.
   */
  public TToolBar createToolBar() {
    final TToolBar toolbar = new TToolBar();

    _addButton = toolbar.addButton("addscenario",
        "",
        null,
        ImageLocatorSwing.getIcon(UiResource.ADD_ICON.getValue()),
        ImageLocatorSwing.getIcon(UiResource.ADD_DISABLED_ICON.getValue()),
        EtlRunnerResource.ADD_SCENARIO_TOOLTIP.getValue(),
        null, 5, true);

    _refreshButton = toolbar.addButton("refreshscenariocmd",
        "",
        null,
        ImageLocatorSwing.getIcon(IdeResource.REFRESH_ICON.getValue()),
        ImageLocatorSwing.getIcon(IdeResource.REFRESH_DISABLED_ICON.getValue()),
        EtlRunnerResource.REFRESH_SCENARIO_TOOLTIP.getValue(),
        null, 0, true);

    toolbar.addSeparator();

    _runButton = toolbar.addButton("runscenariocmd",
        "",
        null,
        ImageLocatorSwing.getIcon(
            EtlRunnerResource.EXECUTE_ETL_ICON.getValue()),
        ImageLocatorSwing.getIcon(
            EtlRunnerResource.EXECUTE_ETL_DISABLED_ICON.getValue()),
        EtlRunnerResource.RUN_SCENARIO_TOOLTIP.getValue(),
        null, 0, true);

    // This separator is shown and hidden together with the info panel in updateInfoPanel.
    _infoSeparator = toolbar.getSeparator();

    _infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));

    _infoLabel = new JLabel();

    final JLabel label = new JLabel(
        EtlRunnerResource.INFO_LABEL_TITLE.getValue());
    label.setFont(UiStyleSwing.LABEL_FONT);

    _infoPanel.add(label);
    _infoPanel.add(_infoLabel);

    toolbar.addComp(_infoPanel);

    toolbar.addSpacer();

    // add horizontal separator
    toolbar.addHorizSeparator(0);

    setToolBar(toolbar);

    return toolbar;
  }

  /**
   * {@inheritDoc}
   */
  public void display() {
    // The IDE's current node wins when it is a scenario; otherwise the plugin reopens or reselects
    // its own last current node.
    IdeNode node = _controllerAdapter.getNodeManager().getCurrentNode();

    final IdeNode current = _ideControllerAdapter.getCurrentNode();

    if (current instanceof EtlScenarioNode) {
      node = current;
    }

    addTab(node);
  }

  /**
   * {@inheritDoc}
   */
  public String getCommonPropertyName() {
    return null; //add nothing to all the props prefix
  }

  /**
   * {@inheritDoc}
   */
  public PluginControllerAdapter getControllerAdapter() {
    return _controllerAdapter;
  }

  /**
   * {@inheritDoc}
   */
  public String getErrorMessage(final String name) {
    // Error, OK and required messages are returned unchanged, with nothing added to the name.
    return name;
  }

  /**
   * {@inheritDoc}
   */
  public EtlRunnerDataControllerAdapter getEtlRunnerDataControllerAdapter() {
    final EtlRunnerTabSwing tab = getSelectedTab();

    return tab == null ? null : tab.getEtlRunnerDataControllerAdapter();
  }

  /**
   * {@inheritDoc}
   */
  public int getNumberOfPanels() {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  public String getOkMessage(final String name) {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  public String getRequiredMessage(final String name) {
    return name;
  }

  /**
   * Returns a selected tab.
   *
   * @return a selected tab or <code>null</code> if there is no selected tab.
   */
  public EtlRunnerTabSwing getSelectedTab() {
    // With no tabs the selected index is -1, which getTab turns into null.
    return getTab(_tabbedPane.getSelectedIndex());
  }

  /**
   * Returns a tab by its index.
   *
   * @param i the index of a tab.
   * @return a tab or <code>null</code> if index is out of bounds.
   */
  public EtlRunnerTabSwing getTab(final int i) {
    // Indices out of range, including -1, give null instead of an exception; the cast relies on
    // addTab being the only place that adds tabs.
    return i < 0 || i >= _tabbedPane.getTabCount() ? null :
        (EtlRunnerTabSwing) _tabbedPane.getComponentAt(i);
  }

  /**
   * {@inheritDoc}
   */
  public View getView() {
    return _view;
  }

  /**
   * {@inheritDoc}
   */
  public void init(final View view, final IdeNode node,
                   final IdeControllerAdapter ideControllerAdapter)
      throws Exception {
    if (_ideControllerAdapter == null) {
      _ideControllerAdapter = ideControllerAdapter;
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean keepAlive() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerControls(final View view) {
    // The view is kept for later tab init and free calls; the three toolbar buttons are then
    // registered with it.
    _view = view;

    super.registerControls(view);

    _controllerAdapter.addComponent(view, _addButton);
    _controllerAdapter.addComponent(view, _refreshButton);
    _controllerAdapter.addComponent(view, _runButton);

    _controllerAdapter.addControllerAdapters(view);
  }

  /**
   * {@inheritDoc}
   */
  public void removeTab(final int i) {
    // An index with no tab is ignored.
    final EtlRunnerTabSwing tab = getTab(i);

    if (tab == null) {
      return;
    }

    // The tab is freed and its node removed before the component goes, and the node is removed by
    // the same index as the tab.
    tab.free(_view);

    _controllerAdapter.getNodeManager().removeNode(i);

    _tabbedPane.removeTabAt(i);

    // Called explicitly because removing a tab may not change the selected index. For example,
    // removing tab 2 while tab 0 is selected fires no change event, but the buttons must still be
    // updated.
    tabChanged();
  }

  /**
   * {@inheritDoc}
   */
  public void tabChanged() {
    // An index of -1 means no tab is open, so the current node is cleared.
    final int i = _tabbedPane.getSelectedIndex();

    if (i >= 0) {
      _controllerAdapter.getNodeManager().setCurrentNode(
          _controllerAdapter.getNodeManager().getNode(i));
    } else {
      _controllerAdapter.getNodeManager().
          setCurrentNode(null);
    }

    updateUi();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unRegisterControls(final View view) {
    super.unRegisterControls(view);

    _controllerAdapter.removeComponent(view, _addButton);
    _controllerAdapter.removeComponent(view, _refreshButton);
    _controllerAdapter.removeComponent(view, _runButton);

    _controllerAdapter.removeControllerAdapters(view);
  }

  /**
   * {@inheritDoc}
   */
  public void updateControls() {
    // Refresh only needs an open tab. The tabbed pane is hidden when there are no tabs, leaving
    // only the toolbar.
    final boolean enabled = _tabbedPane.getTabCount() > 0;

    //run has to be enabled if there is currently selected node and
    //there are no errors for this node
    _runButton.setEnabled(enabled && _controllerAdapter.getNodeManager().
        getCurrentScenario() != null
        &&
        _controllerAdapter.getNodeManager().
            getCurrentScenario().
            getException() == null);


    _refreshButton.setEnabled(enabled);

    _tabbedPane.setVisible(enabled);
  }

  /**
   * {@inheritDoc}
   */
  public void updateInfoPanel(final Integer rowCount) {
    // A null or negative count hides the panel and its separator; for example 0 shows "0", while
    // -1 hides both.
    _infoPanel.setVisible(rowCount != null && rowCount >= 0);

    _infoSeparator.setVisible(_infoPanel.isVisible());

    if (_infoPanel.isVisible()) {
      _infoLabel.setText(rowCount.toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  public void updateLastSql(final String value, final int line) {
    // Ignored when no tab is selected; this also holds for updateLog below.
    final EtlRunnerTabSwing tab = getSelectedTab();

    if (tab == null) {
      return;
    }

    tab.updateLastSql(value, line);
  }

  /**
   * {@inheritDoc}
   */
  public void updateLog(final String value, final boolean clear) {
    final EtlRunnerTabSwing tab = getSelectedTab();

    if (tab == null) {
      return;
    }

    tab.updateLog(value, clear);
  }

  /**
   * Renames the selected tab when the scenario name has changed and replaces its action list;
   * nothing happens without a selected tab.
   */
  @SuppressWarnings("unchecked")
  /**
   * {@inheritDoc}
   */
  public void updateView(final String scenarioName,
                         final List<KeyValue> actions) {
    final EtlRunnerTabSwing tab = getSelectedTab();

    if (tab == null) {
      return;
    }

    final String name = _tabbedPane.getTitleAt(_tabbedPane.getSelectedIndex());

    // scenarioName must not be null, since equals is called on it.
    if (!scenarioName.equals(name)) {
      _tabbedPane.setTitleAt(_tabbedPane.getSelectedIndex(), scenarioName);
    }

    // The tab's protected combo field is reachable because both classes share a package.
    tab._actionCb.setModel(new KeyValueComboBoxModel(actions));
  }

  /**
   * {@inheritDoc}
   */
  public IdeNode validate(final IdeNode source) {
    // Returns the source node unchanged.
    return source;
  }
}
