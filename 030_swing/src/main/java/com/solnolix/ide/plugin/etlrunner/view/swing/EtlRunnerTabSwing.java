/*
 * Holds one scenario's tab: a toolbar with a description label and an action combo, and a vertical
 * split with the control panel above and a log area below. The constructor reads the node
 * manager's current model and actions, so the model that is current when the tab is built decides
 * the names and the initial actions. init binds the components to a view and populates them, and
 * free undoes those registrations. The log area always has the log at index 0, and at index 1 a
 * last-SQL tab only while there is SQL to show. An error line from updateLastSql is kept until the
 * user next opens that SQL tab.
 */
package com.solnolix.ide.plugin.etlrunner.view.swing;

import com.solnolix.ide.plugin.etlrunner.controller.EtlRunnerControllerAdapter;
import com.solnolix.ide.plugin.etlrunner.controller.EtlRunnerDataControllerAdapter;
import com.solnolix.ide.plugin.etlrunner.resource.EtlRunnerResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.controlpanel.view.swing.ControlPanelSwing;
import com.solnolix.ide.widget.logviewer.ui.swing.LogViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.KeyValueComboBox;
import com.solnolix.ui.swing.common.TSplitPane;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing etl runner tab. 1 tab = 1 scenario.
 */
public class EtlRunnerTabSwing extends ContentPanel {
  private JLabel _scenarioLabel;
  /**
   * Protected so that EtlRunnerSwing.updateView can replace its model.
   */
  protected KeyValueComboBox _actionCb;

  private final EtlRunnerDataControllerAdapter _controllerAdapter;

  private final ControlPanelSwing _controlPanel;

  private final LogViewerSwing _log;

  private final LogViewerSwing _lastSql;

  /**
   * Pending cursor line for the last-SQL tab, or -1 when there is none; set by updateLastSql and
   * used once by tabChanged.
   */
  private int _line;

  private final TTabbedPane _tabbedPane;

  private final TSplitPane _splitPanel;

  /**
   * Constructor.
   *
   * @param controllerAdapter parent controller.
   */
  public EtlRunnerTabSwing(
      final EtlRunnerControllerAdapter controllerAdapter) {
    super(new GridBagLayout());
    setFocusCycleRoot(true);
    setFocusTraversalPolicy(
        new LayoutFocusTraversalPolicy());

    // Each tab gets its own data adapter wrapped around the shared parent adapter.
    _controllerAdapter = new EtlRunnerDataControllerAdapter(controllerAdapter);

    _controlPanel = new ControlPanelSwing(
        controllerAdapter.getNodeManager().
            getCurrentModel().getGroupsAttrName());

    _controlPanel.setBorder(new EmptyBorder(0, 5, 0, 5));

    _log = new LogViewerSwing("etl", RSyntaxTextAreaParserType.NONE.getName());

    _lastSql = new LogViewerSwing("lastsql",
        RSyntaxTextAreaParserType.SQL.getName());

    _splitPanel = new TSplitPane(JSplitPane.VERTICAL_SPLIT);

    _splitPanel.setContinuousLayout(true);
    // The control panel gets the top 400 pixels at first; the log area takes the rest.
    _splitPanel.setDividerLocation(400);
    _splitPanel.setDividerSize(5);
    _splitPanel.setBorder(null);

    _tabbedPane = new TTabbedPane();
    _tabbedPane.setBorder(new EmptyBorder(0, 5, 3, 5));

    _tabbedPane.addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent evt) {
        tabChanged();
      }
    });

    // The log is the only fixed tab, so it is always at index 0.
    _tabbedPane.addTab(EtlRunnerResource.ETL_LOG_TITLE.getValue(), _log);

    _splitPanel.setTopComponent(_controlPanel);
    _splitPanel.setBottomComponent(_tabbedPane);

    // The toolbar row stretches only horizontally; the split in row 1 takes all extra space.
    add(createToolBar(controllerAdapter),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

    add(_splitPanel,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Creates tool bar.
   *
   * @param controllerAdapter parent controller.
   * @return tool bar.
   */
  private TToolBar createToolBar(
      final EtlRunnerControllerAdapter controllerAdapter) {
    final TToolBar toolbar = new TToolBar();
    toolbar.setBorder(new EmptyBorder(0, 0, 0, 0));

    final JLabel sLabel =
        new JLabel(EtlRunnerResource.DESCRIPTION_LABEL.getValue());
    sLabel.setFont(UiStyleSwing.LABEL_FONT);

    _scenarioLabel = new JLabel();

    _scenarioLabel.setName(
        controllerAdapter.getNodeManager().getCurrentModel().
            getGroupsAttrName() + "description");

    toolbar.addComp(sLabel, 0.0, 5);
    toolbar.addComp(_scenarioLabel, 0.0, 5);
    toolbar.addSpacer();

    final JLabel aLabel = new JLabel(EtlRunnerResource.ACTION_LABEL.getValue());
    aLabel.setFont(UiStyleSwing.LABEL_FONT);

    _actionCb = new KeyValueComboBox();
    _actionCb.setName(controllerAdapter.getNodeManager().
        getCurrentModel().getGroupsAttrName() + "action");

    // Starts with the node manager's current actions; updateView later swaps in a new model.
    _actionCb.setModel(
        new KeyValueComboBoxModel(controllerAdapter.getNodeManager().
            getCurrentActions()));

    toolbar.addComp(aLabel, 0.0, 5);
    toolbar.addComp(_actionCb);

    return toolbar;
  }

  /**
   * Releases completely the components in this panel so they may be recycled.
   *
   * @param view view.
   */
  public void free(final View view) {
    // Reverses init's registrations: the two toolbar components, the control panel controls, and
    // the data adapter.
    _controllerAdapter.removeComponent(view, _scenarioLabel);
    _controllerAdapter.removeComponent(view, _actionCb);

    _controlPanel.unRegisterControls(view);
    _controllerAdapter.free(view);
  }

  /**
   * Returns a reference to the runner controller adapter.
   *
   * @return a reference to the runner controller adapter.
   */
  public EtlRunnerDataControllerAdapter getEtlRunnerDataControllerAdapter() {
    return _controllerAdapter;
  }

  /**
   * Performs all extra initialization required by this panel.
   *
   * @param view view.
   */
  public void init(final View view) throws Exception {
    // The control panel view is set before population, so populate and init can reach it.
    _controllerAdapter.setControlPanelView(_controlPanel);

    _controllerAdapter.addComponent(view, _scenarioLabel);
    _controllerAdapter.addComponent(view, _actionCb);

    _controllerAdapter.populate(view.getController());

    _controllerAdapter.init(view);
  }

  /**
   * Shows or hides last sql tab.
   *
   * @param visible if <code>true</code> then last sql tab is displayed.
   */
  private void setLastSqlVisible(final boolean visible) {
    // Both branches depend on the tab count, so repeated calls with the same value change nothing.
    if (visible) {
      if (_tabbedPane.getTabCount() == 1) {
        _tabbedPane.addTab(EtlRunnerResource.LAST_SQL_TITLE.getValue(),
            _lastSql);
      }
    } else {
      if (_tabbedPane.getTabCount() == 2) {
        _tabbedPane.removeTabAt(1);
      }
    }
  }

  /**
   * Called as a result of changing currently selected tab.
   */
  public void tabChanged() {
    final int i = _tabbedPane.getSelectedIndex();

    // Moves to the error line only on the first visit to the SQL tab after an update; resetting to
    // -1 keeps the user's cursor on later visits.
    if (i == 1 && _line >= 0) {
      _lastSql.setCursorPosition(new Point(0, _line), true);
      _line = -1;
    }
  }

  /**
   * Updates the last sql tab.
   *
   * @param text sql.
   * @param errorLine line to position the cursor at, or a negative value.
   */
  protected void updateLastSql(final String text, final int errorLine) {
    // Clears any old pending line so a new SQL text without an error line does not jump to a stale
    // position.
    _line = -1;

    if (Utils.isNothing(text)) {
      setLastSqlVisible(false);
    } else {
      setLastSqlVisible(true);
      _lastSql.setText(text);

      // A negative errorLine leaves no pending jump. If the SQL tab is already selected, no change
      // event fires, so the cursor moves only when the tab is selected again.
      if (errorLine >= 0) {
        _line = errorLine;
      }
    }
  }

  /**
   * Updates the scenario execution log.
   *
   * @param text  log.
   * @param clear if <code>true</code> then log is cleared before the updated.
   */
  protected void updateLog(final String text, final boolean clear) {
    // The log tab is brought to the front on each update; this leaves any pending SQL line
    // untouched.
    if (_tabbedPane.getSelectedIndex() != 0) {
      _tabbedPane.setSelectedIndex(0);
    }

    if (clear) {
      _log.setText(text);
    } else {
      // Appends with no separator, so "a" then "b" gives "ab"; callers supply their own line
      // breaks.
      _log.setText(Utils.makeString(_log.getText()) + text);
    }
  }
}
