/*
 * A Swing settings view whose centre holds a control panel for the "ideconfigcontrolgroups" group
 * and whose bottom row holds a right-aligned save button that starts disabled. The first init call
 * creates the controller adapter, links it to this panel and its control panel, and populates it
 * from the view's controller. Later init calls reuse that adapter. Registering and unregistering
 * pair the control panel's controls and the save button with a view. Methods that use the adapter
 * without a null check need init to have run first.
 */
package com.solnolix.ide.plugin.settings.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.settings.controller.SettingsControllerAdapter;
import com.solnolix.ide.plugin.settings.view.SettingsPanel;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.controlpanel.view.swing.ControlPanelSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.resource.UiResource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * SettingsPanelSwing is a Swing implementation of the SettingsPanel interface.
 * It is used to display the ide settings.
 */
public class SettingsPanelSwing extends IdeContentPanel implements SettingsPanel {
  private ControlPanelSwing _controlPanel;
  private JButton _saveButton;
  private SettingsControllerAdapter _controllerAdapter;

  /**
   * Creates an instance of SettingsPanelSwing.
   */
  public SettingsPanelSwing() {
    super(new BorderLayout());

    setBorder(new EmptyBorder(5, 5, 0, 5));
    // Stays null until init, so updateControls checks for null while deactivate and the register
    // methods do not.
    _controllerAdapter = null;
    _controlPanel = new ControlPanelSwing("ideconfigcontrolgroups");

    add(_controlPanel, BorderLayout.CENTER);
    add(getButtonPanel(), BorderLayout.SOUTH);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deactivate(final View view) {
    _controllerAdapter.free(view);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void display() {
    // do nothing
  }

  /**
   * Returns a panel with a save button.
   *
   * @return a panel with a save button.
   */
  private JPanel getButtonPanel() {
    // Right alignment, no horizontal gap and a 3-pixel vertical gap put the button flush right
    // with a little space above and below.
    final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 3));

    _saveButton = new JButton(UiResource.SAVE_LABEL.getValue());
    _saveButton.setName("savesettings");
    // Only updateControls turns it on, once the adapter reports unsaved changes.
    _saveButton.setEnabled(false);

    panel.add(_saveButton);

    return panel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCommonPropertyName() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PluginControllerAdapter getControllerAdapter() {
    return _controllerAdapter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNumberOfPanels() {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(final View view, final IdeNode node,
      final IdeControllerAdapter parent) throws Exception {
    // Only the first call builds and populates the adapter; every call still runs the adapter's
    // init for the given view.
    if (_controllerAdapter == null) {
      _controllerAdapter = new SettingsControllerAdapter();

      _controllerAdapter.setSettingsPanel(this);
      _controllerAdapter.setControlPanelView(_controlPanel);
      _controllerAdapter.populate(view.getController());
    }

    _controllerAdapter.init(view);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean keepAlive() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerControls(final View view) {
    _controlPanel.registerControls(view);
    _controllerAdapter.addComponent(view, _saveButton);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unRegisterControls(final View view) {
    _controlPanel.unRegisterControls(view);
    _controllerAdapter.removeComponent(view, _saveButton);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateControls() {
    // Before init the adapter is null, so the expression is false and the button stays disabled.
    _saveButton.setEnabled(_controllerAdapter != null
        && _controllerAdapter.isDirty());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IdeNode validate(final IdeNode node) {
    return node;
  }
}
