/*
 * A Swing dialog lets the user pick a transformator from a combo box, edit its settings in a
 * scrollable control panel, and run the transform on a data set table. display builds the layout
 * and creates a TransformatorControllerAdapter. It then wires a ControllerBundleSwing, records the
 * dialog in StorageManager and shows it; dispose undoes these steps. init rebuilds the settings
 * components for a ControlGroup and re-registers every control with the bundle's view. display
 * must run before the other overridden methods, because they dereference the adapter, buttons and
 * combo box that it creates.
 */
package com.solnolix.ide.plugin.transformator.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.plugin.transformator.controller.TransformatorControllerAdapter;
import com.solnolix.ide.plugin.transformator.resource.TransformatorResource;
import com.solnolix.ide.plugin.transformator.view.TransformatorDialogView;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelView;
import com.solnolix.ide.widget.controlpanel.view.swing.ControlPanelSettingsSwing;
import com.solnolix.ide.widget.datasetviewer.ui.swing.SelectDataSetTableFieldSwing;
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
 * <p>
 * The Transformator dialog swing view.
 * </p>
 */
public class TransformatorDialogSwing extends TDialog implements
    TransformatorDialogView, ControlPanelView
{
  private ControlPanelSettingsSwing _controlPanelSettings;
  private JButton _transformButton;
  private JButton _cancelButton;
  private KeyValueComboBox _transformatorsCb;

  private ControllerBundle _controllerBundle;
  private TransformatorControllerAdapter _controllerAdapter;

  /**
   * Settings components that the control panel returned for the current group. The list is null
   * until init first succeeds, and it drives both control registration and initial focus.
   */
  private List<Component> _components;

  /**
   * <p>
   * An empty constructor
   * </p>
   */
  public TransformatorDialogSwing()
  {
    super(TransformatorResource.TRANSFORMATOR_TITLE.getValue(), false);

    setLayout(new BorderLayout());
    // The 800 by 768 size is only a preferred size and BorderLayout places the three panels within
    // it.
    setPreferredSize(new Dimension(800, 768));
  }

  @Override
  public void display(DataSetTable dataSetTable,
      IdeControllerAdapter ideControllerAdapter) throws Exception
  {
    final JPanel mainPanel = new JPanel(new GridBagLayout());

    // A new adapter is built on every display call, replacing any previous one held in the field.
    _controllerAdapter = new TransformatorControllerAdapter(
        dataSetTable, ideControllerAdapter);

    _controlPanelSettings = new ControlPanelSettingsSwing();
    final JScrollPane settingsScrollPane = new JScrollPane(_controlPanelSettings);
    // Weights of 1.0 with BOTH fill let the settings scroll pane take all spare space in the
    // centre panel.
    mainPanel.add(settingsScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0,
        1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2,
            5, 0, 5), 0, 0));

    final ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));

    _transformButton = new JButton(
        TransformatorResource.TRANSFORM_LABEL.getValue());
    _transformButton.setName("transformatortransformcmd");

    _cancelButton = new JButton(UiResource.CLOSE_LABEL.getValue());
    _cancelButton.setName("closetransformatordialog");

    btnPanel.add(_transformButton);
    btnPanel.add(_cancelButton);

    final JPanel topPanel = new JPanel(new GridBagLayout());

    final JLabel transformatorLabel = new JLabel(
        TransformatorResource.TRANSFORM_USING_LABEL.getValue());

    transformatorLabel.setFont(UiStyleSwing.LABEL_FONT);

    _transformatorsCb = new KeyValueComboBox();

    _transformatorsCb.setName("transformator");

    // The combo box shares the adapter's model, so updateControls reads its item count from the
    // adapter's transformators.
    _transformatorsCb.setModel(_controllerAdapter.getTransformatorsModel());

    topPanel.add(transformatorLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 7,
            0, 5), 0, 0));

    topPanel.add(_transformatorsCb, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
            0, 0, 5), 0, 0));

    // The empty panel in column 2 has weight 1.0 and absorbs the extra width, which keeps the
    // label and combo box pinned to the left.
    topPanel.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0));

    add(topPanel, BorderLayout.NORTH);
    add(mainPanel, BorderLayout.CENTER);
    add(btnPanel, BorderLayout.SOUTH);

    // Order matters here: the adapter gets this view and is populated first. The bundle is then
    // built on the adapter's model and linked to it, and the adapter is initialised with the
    // bundle's view before the bundle itself.
    _controllerAdapter.setControlPanelView(this);
    _controllerAdapter.populate(null);

    _controllerBundle = new ControllerBundleSwing(_controllerAdapter.getModel());
    _controllerBundle.setControllerAdapter(_controllerAdapter);
    _controllerAdapter.init(_controllerBundle.getView());
    _controllerBundle.init();

    // With an empty transformator list the Transform button starts disabled.
    updateControls();

    setDefaultButton(_transformButton);

    // The dialog is stored under the TransformatorDialogView class name, and dispose removes that
    // same key.
    StorageManager.instance().setProperty(TransformatorDialogView.class.getName(),
        new StorageProvider.StorageObject("session", this));

    setVisible(true);
  }

  @Override
  public void dispose()
  {
    // dispose needs the adapter created in display.
    _controllerAdapter.free();

    StorageManager.instance().removeProperty(
        TransformatorDialogView.class.getName());

    // The bundle is null if display threw before reaching its construction.
    if (_controllerBundle != null)
      _controllerBundle.free();

    setVisible(false);
    super.dispose();
  }

  @Override
  public void init(View view, ControlGroup group)
  {
    // Controls of the previous group are unregistered before _components is replaced, so none are
    // left attached to the view.
    unRegisterControls(view);

    try
    {
      _components = _controlPanelSettings.init(group);
    }
    catch (Exception ex)
    {
      // If building fails, _components keeps its previous list, and that list is registered again
      // below.
      DefaultExceptionHandler
          .instance()
          .handleException(
              3,
              this,
              ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), ex);
    }

    // Registration uses the bundle's view rather than the view argument used for unregistering.
    registerControls(_controllerBundle.getView());
  }

  @Override
  public void registerControls(View view)
  {
    _controllerAdapter.addComponent(view, _cancelButton);
    _controllerAdapter.addComponent(view, _transformButton);
    _controllerAdapter.addComponent(view, _transformatorsCb);

    if (_components != null)
    {
      for (final Component component : _components)
      {
        _controllerAdapter.addComponent(view, component);

        // Field selectors get the adapter as their provider here, and unRegisterControls resets it
        // to null.
        if (component instanceof SelectDataSetTableFieldSwing)
        {
          ((SelectDataSetTableFieldSwing) component).setProvider(_controllerAdapter);
        }
      }
    }
  }

  /**
   * The adapter is owned by display, so the one passed in is ignored.
   */
  @Override
  public void setControllerAdapter(ControlPanelControllerAdapter adapter)
  {
    // do nothing
  }

  @Override
  public void setVisible(boolean value)
  {
    super.setVisible(value);

    // When the dialog is shown with at least one settings component, the first one receives focus.
    if (value && _components != null && _components.size() > 0)
      _components.get(0).requestFocus();
  }

  @Override
  public void unRegisterControls(View view)
  {
    _controllerAdapter.removeComponent(view, _cancelButton);
    _controllerAdapter.removeComponent(view, _transformButton);
    _controllerAdapter.removeComponent(view, _transformatorsCb);

    if (_components != null)
    {
      for (final Component component : _components)
      {
        _controllerAdapter.removeComponent(view, component);

        if (component instanceof SelectDataSetTableFieldSwing)
        {
          ((SelectDataSetTableFieldSwing) component).setProvider(null);
        }
      }
    }
  }

  @Override
  public void updateControls()
  {
    // For example, a model with 0 items disables Transform, and any positive count enables it.
    _transformButton.setEnabled(_transformatorsCb.getItemCount() > 0);
  }
}
