/*
 * Shows a modal dialog whose body is a scrollable control panel, with OK and Close buttons below
 * it. display lays out the widgets, then creates an ActionsControllerAdapter over the given data,
 * makes this dialog its control panel view and wires it to a ControllerBundleSwing built on the
 * adapter's model. When init receives a control group, the settings panel turns it into
 * components. Those components and both buttons are then registered on the bundle's view so the
 * controller hears their events. When the dialog is shown, the first generated component is asked
 * for focus.
 */
package com.solnolix.ide.plugin.securitypolicy.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.securitypolicy.controller.ActionsControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.controller.RoleControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.model.provider.ActionsData;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.view.ActionsDialog;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelView;
import com.solnolix.ide.widget.controlpanel.view.swing.ControlPanelSettingsSwing;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.TDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A swing implementation of a Dialog that allow to set properties.
 */
public class ActionsDialogSwing extends TDialog implements ActionsDialog,
        ControlPanelView
{
    /**
     * Replaced on every display call, and init fills it from a control group, so init depends on
     * display having run first.
     */
    private ControlPanelSettingsSwing _controlPanelSettings; // control panel
    // settings
    private JButton _cancelButton; // cancel changes and close
    private JButton _okButton; // save changes and close

    private ControllerBundle _controllerBundle;
    private ActionsControllerAdapter _controllerAdapter;
    /**
     * Components built by the settings panel for the current control group; null until an init
     * call succeeds, which is why every loop over it checks for null first.
     */
    private List<Component> _components;

    /**
     * Constructor.
     */

    public ActionsDialogSwing()
    {
        // The true flag makes the dialog modal.
        super(SecurityPolicyResource.EDIT_ACTIONS_TITLE.getValue(), true);
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(200, 300));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void display(ActionsData actionsData,
                        RoleControllerAdapter roleControllerAdapter)
            throws Exception
    {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        _controlPanelSettings = new ControlPanelSettingsSwing();
        JScrollPane settingsScrollPane = new JScrollPane(_controlPanelSettings);
        // Weights of 1.0 in both directions with BOTH fill give the scroll pane all spare room in
        // the center of the dialog.
        mainPanel.add(settingsScrollPane, new GridBagConstraints(0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(2, 5, 0, 5), 0, 0));

        ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));
        _cancelButton = new JButton(UiResource.CLOSE_LABEL.getValue());
        // The buttons get fixed names, unlike their labels, which come from localized resources.
        _cancelButton.setName("closeactionsdialog");
        _okButton = new JButton(UiResource.OK_LABEL.getValue());
        _okButton.setName("saveactionscmd");
        btnPanel.add(_okButton);
        btnPanel.add(_cancelButton);
        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // The adapter is told about this view before populate runs; the bundle is then built on
        // the adapter's model, and its view goes back to adapter.init before the bundle itself is
        // initialised.
        _controllerAdapter = new ActionsControllerAdapter(actionsData,
                roleControllerAdapter);
        _controllerAdapter.setControlPanelView(this);
        _controllerAdapter.populate(null);

        _controllerBundle = new ControllerBundleSwing(
                _controllerAdapter.getModel());
        _controllerBundle.setControllerAdapter(_controllerAdapter);
        _controllerAdapter.init(_controllerBundle.getView());
        _controllerBundle.init();
        updateControls();
        setVisible(true);
    }

    @Override
    public void dispose()
    {
        // The bundle is null if display never ran, so this guard lets a dialog that was never
        // shown be disposed.
        if (_controllerBundle != null)
            _controllerBundle.free();
        setVisible(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(View view, ControlGroup controlGroup)
    {
        try
        {
            // On failure the exception goes to the shared handler and _components keeps its old
            // value, so the buttons below are still registered.
            _components = _controlPanelSettings.init(controlGroup);
        }
        catch (Exception e)
        {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), e);
        }

        // Reads _controllerBundle, so this only works once display has created the bundle.
        registerControls(_controllerBundle.getView());
    }

    /**
     * Registers the current view with the controller.
     * <p/>
     * If the controller is interested in listening to any of the events fired
     * by the widgets in the current view, they must be registered here.
     *
     * @param view
     *          the View to be registered with the controller so that it can
     *          respond to UI events.
     */
    @Override
    public void registerControls(View view)
    {
        _controllerAdapter.addComponent(view, _cancelButton);
        _controllerAdapter.addComponent(view, _okButton);
        // No components are registered when the control group has not yet produced any.
        if (_components != null)
            for (Component component : _components)
                _controllerAdapter.addComponent(view, component);
    }

    @Override
    public void setControllerAdapter(
            ControlPanelControllerAdapter controllerAdapter)
    {

    }

    @Override
    public void setVisible(boolean b)
    {
        super.setVisible(b);
        // Only when showing and at least one component exists is the first one asked for focus.
        if (b && _components != null && _components.size() > 0)
            _components.get(0).requestFocus();
    }

    @Override
    public void unRegisterControls(View view)
    {
        // Mirrors registerControls, removing the same two buttons and components from the given
        // view.
        _controllerAdapter.removeComponent(view, _cancelButton);
        _controllerAdapter.removeComponent(view, _okButton);
        if (_components != null)
            for (Component component : _components)
                _controllerAdapter.removeComponent(view, component);
    }

    /**
     * Update enabled controls.
     */
    public void updateControls()
    {
    }

}
