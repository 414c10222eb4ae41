/*
 * Builds a dialog where the user chooses a function for a data set table, edits that function's
 * settings in a scrollable control panel, and presses Calculate or Close. The display method lays
 * out the widgets, creates a controller adapter bound to the table, and wires a controller bundle
 * whose view receives the buttons, combo box and settings controls. The init method rebuilds the
 * settings controls for a control group and re-registers them with that view. While open, the
 * dialog is stored in StorageManager under the FunctionDialogView class name, and dispose removes
 * that entry; display must run before the other methods because it creates the fields they use.
 */
package com.solnolix.ide.plugin.function.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.function.controller.FunctionControllerAdapter;
import com.solnolix.ide.plugin.function.resource.FunctionResource;
import com.solnolix.ide.plugin.function.view.FunctionDialogView;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelView;
import com.solnolix.ide.widget.controlpanel.view.swing.ControlPanelSettingsSwing;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.KeyValueComboBox;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Display Function dialog box (Swing).
 */
public class FunctionDialogSwing extends TDialog implements FunctionDialogView, ControlPanelView {
  /**
   * Settings panel whose init(group) builds the controls for a group and returns them; the
   * returned list is kept in _components.
   */
  private ControlPanelSettingsSwing _controlPanelSettings;

  private JButton _calculateButton;
  private JButton _cancelButton;

  private KeyValueComboBox _functionExecutorsCb;

  private ControllerBundle _controllerBundle;
  private FunctionControllerAdapter _controllerAdapter;

  /**
   * Controls built for the current group; null until init runs, and registered or unregistered
   * with the controller together with the two buttons and the combo box.
   */
  private List<Component> _components;

  /**
   * Creates an instance of FunctionDialogSwing.
   */
  public FunctionDialogSwing() {
    super(FunctionResource.FUNCTION_TITLE.getValue(), false);
    setLayout(new BorderLayout());
    setPreferredSize(new Dimension(600, 400));
  }

  public void display(DataSetTable dataSetTable) throws Exception {
    JPanel mainPanel = new JPanel(new GridBagLayout());

    _controllerAdapter = new FunctionControllerAdapter(dataSetTable);

    _controlPanelSettings = new ControlPanelSettingsSwing();

    JScrollPane settingsScrollPane = new JScrollPane(_controlPanelSettings);

    // Weights of 1.0 with BOTH fill let the settings scroll pane take all spare space in the
    // centre area.
    mainPanel.add(settingsScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5,
            0, 5), 0, 0));

    ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));

    _calculateButton = new JButton(FunctionResource.CALCULATE_TITLE.getValue());
    _calculateButton.setName("calculatefunctioncmd");
    _cancelButton = new JButton(UiResource.CLOSE_LABEL.getValue());
    _cancelButton.setName("closefunctiondialog");

    btnPanel.add(_calculateButton);
    btnPanel.add(_cancelButton);

    JPanel topPanel = new JPanel(new GridBagLayout());

    JLabel functionLabel = new JLabel(FunctionResource.FUNCTION_NAME_LABEL.getValue());
    functionLabel.setFont(UiStyleSwing.LABEL_FONT);

    _functionExecutorsCb = new KeyValueComboBox();
    _functionExecutorsCb.setName("function");
    _functionExecutorsCb.setModel(_controllerAdapter.getFunctionModel());

    topPanel.add(functionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 7, 0,
            5), 0, 0));

    topPanel.add(_functionExecutorsCb, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0,
            5), 0, 0));

    // Empty filler panel in column 2 with weight 1.0 absorbs extra width, keeping the label and
    // combo box pinned to the left.
    topPanel.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    add(topPanel, BorderLayout.NORTH);

    add(mainPanel, BorderLayout.CENTER);
    add(btnPanel, BorderLayout.SOUTH);

    _controllerAdapter.setControlPanelView(this);

    _controllerAdapter.populate(null);

    // The bundle is built from the adapter's model after populate, and the adapter's init receives
    // the bundle's view, so the bundle must exist before the next call.
    _controllerBundle = new ControllerBundleSwing(_controllerAdapter.getModel());
    _controllerBundle.setControllerAdapter(_controllerAdapter);

    _controllerAdapter.init(_controllerBundle.getView());

    _controllerBundle.init();

    // Runs after populate so the Calculate button reflects the filled combo box.
    updateControls();

    setDefaultButton(_calculateButton);
    // Session-scoped entry pointing at this dialog; dispose removes it under the same key.
    StorageManager.instance().setProperty(FunctionDialogView.class.getName(), new StorageProvider.StorageObject("session", this));
    setVisible(true);
  }

  public void dispose() {
    _controllerAdapter.free();
    StorageManager.instance().removeProperty(FunctionDialogView.class.getName());
    // The bundle is freed only if display got far enough to create it.
    if (_controllerBundle != null)
      _controllerBundle.free();
    setVisible(false);
    super.dispose();
  }

  public void init(View view, ControlGroup group) {
    // Old controls are unregistered using the previous list before _components is replaced.
    unRegisterControls(view);
    try {
      _components = _controlPanelSettings.init(group);
    } catch (Exception ex) {
      // The failure is reported rather than thrown, so registration below still runs, using the
      // previous component list.
      DefaultExceptionHandler.instance().handleException(3, this, ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), ex);
    }
    // Registration always targets the bundle's view, not the view passed in.
    registerControls(_controllerBundle.getView());
  }

  public void registerControls(View view) {
    _controllerAdapter.addComponent(view, _cancelButton);
    _controllerAdapter.addComponent(view, _calculateButton);
    _controllerAdapter.addComponent(view, _functionExecutorsCb);

    if (_components != null) {
      for (Component component : _components)
        _controllerAdapter.addComponent(view, component);
    }
  }

  public void setControllerAdapter(ControlPanelControllerAdapter controllerAdapter) {
  }

  @Override
  public void setVisible(final boolean value) {
    super.setVisible(value);

    // Focus goes to the first settings control only when showing and the list is non-empty; a null
    // or empty list leaves focus alone.
    if (value) {
        if (_components != null && _components.size() > 0)
        _components.get(0).requestFocus();
    }
  }

  public void unRegisterControls(View view) {
    _controllerAdapter.removeComponent(view, _cancelButton);
    _controllerAdapter.removeComponent(view, _calculateButton);
    _controllerAdapter.removeComponent(view, _functionExecutorsCb);

    if (_components != null) {
      for (Component component : _components)
        _controllerAdapter.removeComponent(view, component);
    }
  }

  public void updateControls() {
    // Calculate is enabled only when the combo box has at least one function; with zero items it
    // is disabled.
    _calculateButton.setEnabled(_functionExecutorsCb.getItemCount() > 0);
  }
}
