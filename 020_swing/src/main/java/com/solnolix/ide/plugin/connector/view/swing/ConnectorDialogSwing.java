/*
 * Builds and shows a dialog where the user picks a connector for a data set table and adjusts its
 * settings, with a connector combo box on top, scrollable settings in the centre and Export and
 * Close buttons below. Display must run first: it creates the controller adapter, lays out the
 * panels, attaches this dialog as the adapter's control panel view, then creates and initialises
 * the controller bundle before showing. Init swaps the generated settings components by
 * unregistering the current controls, rebuilding from a control group and registering again with
 * the bundle's view. The component list is shared by registration and the focus logic in
 * setVisible.
 */
package com.solnolix.ide.plugin.connector.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.connector.controller.ConnectorControllerAdapter;
import com.solnolix.ide.plugin.connector.resource.ConnectorResource;
import com.solnolix.ide.plugin.connector.view.ConnectorDialogView;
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
 * Implementation of the connector dialog view under Swing.
 */
public class ConnectorDialogSwing extends TDialog implements
		ConnectorDialogView, ControlPanelView {
	private ControlPanelSettingsSwing _controlPanelSettings;
	private JButton _persistButton;
	private JButton _cancelButton;
	private KeyValueComboBox _connectorsCb;

	private ControllerBundle _controllerBundle;
	/**
	 * Created by display from the data set table, and used by registration and init, so those
	 * methods expect display to have run first.
	 */
	private ConnectorControllerAdapter _controllerAdapter;

	/**
	 * Components built by the settings panel for the current control group; null until init
	 * succeeds, in which case registration and setVisible skip it.
	 */
	private List<Component> _components;

	public ConnectorDialogSwing() {
		super(ConnectorResource.CONNECTOR_TITLE.getValue(), true);
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(680, 600));

	}

	public void display(DataSetTable dataSetTable) throws Exception {
		final JPanel mainPanel = new JPanel(new GridBagLayout());

		_controllerAdapter = new ConnectorControllerAdapter(dataSetTable);

		_controlPanelSettings = new ControlPanelSettingsSwing();

		final JScrollPane settingsScrollPane = new JScrollPane(
				_controlPanelSettings);

		// Weights of 1.0 with BOTH fill let the settings scroll pane take all spare space in the
		// centre area.
		mainPanel.add(
				settingsScrollPane,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						new Insets(2, 5, 0, 5), 0, 0));

		final ContentPanel btnPanel = new ContentPanel(new FlowLayout(
				FlowLayout.RIGHT));
		_persistButton = new JButton(ConnectorResource.EXPORT_LABEL.getValue());
		_persistButton.setName("connectorpersistcmd");

		_cancelButton = new JButton(UiResource.CLOSE_LABEL.getValue());
		_cancelButton.setName("closeconnectordialog");

		btnPanel.add(_persistButton);
		btnPanel.add(_cancelButton);

		JPanel topPanel = new JPanel(new GridBagLayout());
		final JLabel connectorLabel = new JLabel(
				ConnectorResource.EXPORT_TO_LABEL.getValue());
		connectorLabel.setFont(UiStyleSwing.LABEL_FONT);

		_connectorsCb = new KeyValueComboBox();
		_connectorsCb.setName("connectors");
		_connectorsCb.setModel(_controllerAdapter.getConnectorsModel());

		topPanel.add(connectorLabel,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(5, 7, 0, 5), 0, 0));
		topPanel.add(_connectorsCb,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(5, 0, 0, 5), 0, 0));
		// Empty filler with weight 1.0 soaks up the spare width, so the label and combo box stay
		// packed to the left.
		topPanel.add(new JPanel(),
				new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		add(topPanel, BorderLayout.NORTH);
		add(mainPanel, BorderLayout.CENTER);
		add(btnPanel, BorderLayout.SOUTH);

		// The adapter gets this view and is populated before the bundle is built from its model,
		// and the adapter receives the bundle's view before the bundle itself is initialised.
		_controllerAdapter.setControlPanelView(this);
		_controllerAdapter.populate(null);

		_controllerBundle = new ControllerBundleSwing(
				_controllerAdapter.getModel());
		_controllerBundle.setControllerAdapter(_controllerAdapter);
		_controllerAdapter.init(_controllerBundle.getView());
		_controllerBundle.init();

		// Runs after the combo box has its model, so Export starts enabled only when connectors
		// are listed.
		updateControls();
		setDefaultButton(_persistButton);
		setVisible(true);
	}

	@Override
	public void dispose() {
		// The bundle exists only after display has run.
		if (_controllerBundle != null)
			_controllerBundle.free();

		setVisible(false);
		super.dispose();
	}

	public void init(final View view, ControlGroup group) {
		// Unregistering first matters because it walks the current component list, which the next
		// step replaces. If building fails, the handler reports it and the previous list stays, so
		// those same components are registered again.
		unRegisterControls(view);
		try {
			_components = _controlPanelSettings.init(group);
		} catch (Exception ex) {
			DefaultExceptionHandler.instance().handleException(
					3,
					this,
					ControlPanelResource.ERROR_CREATING_CONTROL_PANEL
							.getValue(), ex);
		}

		// Registration uses the bundle's view, not the view passed in.
		registerControls(_controllerBundle.getView());
	}

	public void registerControls(final View parent) {
		_controllerAdapter.addComponent(parent, _cancelButton);
		_controllerAdapter.addComponent(parent, _persistButton);
		_controllerAdapter.addComponent(parent, _connectorsCb);
		if (_components != null) {
			for (Component component : _components)
				_controllerAdapter.addComponent(parent, component);
		}
	}

	/**
	 * Ignores the given adapter; display creates the one this dialog uses.
	 */
	public void setControllerAdapter(
			ControlPanelControllerAdapter controllerAdapter) {
	}

	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
		// Focus goes to the first settings component only when the dialog is being shown and at
		// least one exists; a null or empty list leaves focus alone.
		if (value && _components != null && _components.size() > 0)
			_components.get(0).requestFocus();
	}

	public void unRegisterControls(final View parent) {
		_controllerAdapter.removeComponent(parent, _cancelButton);
		_controllerAdapter.removeComponent(parent, _persistButton);
		_controllerAdapter.removeComponent(parent, _connectorsCb);
		if (_components != null) {
			for (Component component : _components)
				_controllerAdapter.removeComponent(parent, component);
		}
	}

	public void updateControls() {
		// For example, a combo box with zero items disables Export, while one or more enables it.
		_persistButton.setEnabled(_connectorsCb.getItemCount() > 0);
	}
}
