/*
 * Shows a properties form in a dialog with OK and Cancel buttons. showDialog builds the dialog and
 * shows it. The constructor lays out a scrollable settings panel above a right-aligned button row,
 * then wires a PropertiesDialogControllerAdapter to this dialog and a ControllerBundleSwing around
 * the adapter's model. init builds the form for a group and registers both buttons and the form
 * components with the bundle's view. dispose frees the bundle. setControllerAdapter is a no-op
 * here, because the dialog always uses the adapter it creates itself.
 */
package com.solnolix.ide.widget.controlpanel.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.controller.PropertiesCallback;
import com.solnolix.ide.widget.controlpanel.controller.PropertiesDialogControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelView;
import com.solnolix.ide.widget.controlpanel.view.PropertiesDialogView;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.SwingUtils;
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

public class PropertiesDialogSwing extends TDialog implements PropertiesDialogView,
        ControlPanelView {
    private ControlPanelSettingsSwing _controlPanelSettings;
    private JButton _cancelButton;
    private JButton _okButton;

    private ControllerBundle _controllerBundle;
    private PropertiesDialogControllerAdapter _controllerAdapter;

    private List<Component> _components;

    /**
     * Any exception from construction or from showing goes to the default exception handler. If
     * the constructor itself failed, the dialog passed to the handler is null.
     */
    public static void showDialog(final String title, final PropertiesData data, final PropertiesCallback callback) {
        PropertiesDialogSwing dialog = null;
        try {
            dialog = new PropertiesDialogSwing(title, data, callback);
            dialog.setVisible(true);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, dialog,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(), ex);
        }
    }

    /**
     * The adapter learns that this dialog is its view before populate and init. The bundle is
     * built from the adapter's model only after populate, and the adapter is initialised with the
     * bundle's view before the bundle's own init.
     */
    private PropertiesDialogSwing(final String title, final PropertiesData data, final PropertiesCallback callback) throws Exception {
        super(title, true);

        setLayout(new BorderLayout(5, 5));
        JPanel mainPanel = new JPanel(new GridBagLayout());

        _controlPanelSettings = new ControlPanelSettingsSwing();
        JScrollPane settingsScrollPane = new JScrollPane(_controlPanelSettings);
        // The scroll pane takes all extra space in both directions, so resizing the dialog grows
        // the settings area and not the button row.
        mainPanel.add(settingsScrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(5, 5, 0, 5),
                        0, 0));

        ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.setBorder(null);
        _cancelButton = new JButton(UiResource.CANCEL_LABEL.getValue());
        _cancelButton.setName("closepropsdialog");
        _okButton = new JButton(UiResource.OK_LABEL.getValue());
        _okButton.setName("confirmpropsdialog");
        btnPanel.add(_okButton);
        btnPanel.add(_cancelButton);

        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // Asks for a 600 by 400 pixel dialog.
        setPreferredSize(new Dimension(600, 400));

        _controllerAdapter = new PropertiesDialogControllerAdapter(data, callback);
        _controllerAdapter.setControlPanelView(this);
        _controllerAdapter.populate(null);

        _controllerBundle = new ControllerBundleSwing(_controllerAdapter.getModel());
        _controllerBundle.setControllerAdapter(_controllerAdapter);
        _controllerAdapter.init(_controllerBundle.getView());
        _controllerBundle.init();

        setDefaultButton(_okButton);
    }

    /**
     * Frees the controller bundle before the base dispose. The null check covers a dialog whose
     * bundle was never assigned.
     */
    public void dispose() {
        if (_controllerBundle != null) {
            _controllerBundle.free();
        }

        super.dispose();
    }

    /**
     * The view argument is not used: registration always goes to the bundle's view. A build
     * failure goes to the default handler and leaves _components as it was, and the buttons are
     * registered anyway.
     */
    public void init(View view, ControlGroup group) {
        try {
            _components = _controlPanelSettings.init(group);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), ex);
        }

        registerControls(_controllerBundle.getView());
    }

    public void registerControls(View view) {
        _controllerAdapter.addComponent(view, _cancelButton);
        _controllerAdapter.addComponent(view, _okButton);

        if (_components != null) {
            for (Component component : _components)
                _controllerAdapter.addComponent(view, component);
        }
    }

    public void setControllerAdapter(ControlPanelControllerAdapter controllerAdapter) {
    }

    /**
     * Focus moves to the first form component only when the dialog is being shown and the form has
     * at least one component.
     */
    public void setVisible(boolean value) {
        super.setVisible(value);

        if (value && _components != null && _components.size() > 0)
            SwingUtils.requestFocus(_components.get(0));
    }

    /**
     * Mirrors registerControls: removes both buttons and every current form component from the
     * adapter for the given view.
     */
    public void unRegisterControls(View view) {
        _controllerAdapter.removeComponent(view, _cancelButton);
        _controllerAdapter.removeComponent(view, _okButton);

        if (_components != null) {
            for (Component component : _components)
                _controllerAdapter.removeComponent(view, component);
        }
    }
}
