/*
 * Builds and shows a dialog for stepping through a data set, with first/previous/next/last toolbar
 * buttons on top, a scrollable settings panel in the centre and a Close button at the bottom.
 * display lays out the widgets, then wires a CrudControllerAdapter and a ControllerBundleSwing in
 * a fixed order. init(View, ControlGroup) fills the settings panel from a ControlGroup and
 * registers each button and generated control with the bundle's view. updateControls copies the
 * adapter's navigation state onto the buttons, and dispose frees the bundle.
 */
package com.solnolix.ide.plugin.crud.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.crud.config.CrudConfig;
import com.solnolix.ide.plugin.crud.controller.CrudControllerAdapter;
import com.solnolix.ide.plugin.crud.model.provider.DataSetData;
import com.solnolix.ide.plugin.crud.resource.CrudResource;
import com.solnolix.ide.plugin.crud.view.CrudDialogView;
import com.solnolix.ide.resource.IdeResource;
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
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.util.Utils;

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
import javax.swing.border.EmptyBorder;

public class CrudDialogSwing extends TDialog implements
        CrudDialogView, ControlPanelView {
    /**
     * Created anew on each display call; init depends on display having set it first.
     */
    private ControlPanelSettingsSwing _controlPanelSettings;

    private JButton _cancelButton;
    private TButton _firstButton;
    private TButton _lastButton;
    private TButton _prevButton;
    private TButton _nextButton;

    private ControllerBundle _controllerBundle;

    private CrudControllerAdapter _controllerAdapter;
    /**
     * Controls produced by the settings panel for the current ControlGroup. Stays null until init
     * succeeds, so every reader checks for null first.
     */
    private List<Component> _components;

    /**
     * Preferred size comes from the stored crud.viewerwidth and crud.viewerheight properties, with
     * the CrudConfig defaults used when they are absent.
     */
    public CrudDialogSwing() {
        super(CrudResource.CRUD_TITLE.getValue(), true);
        setLayout(new BorderLayout());

        int width = StorageManager.instance().getIntProperty("crud.viewerwidth",
                CrudConfig.DEF_CRUD_VIEWER_WIDTH);
        int height = StorageManager.instance().getIntProperty("crud.viewerheight",
                CrudConfig.DEF_CRUD_VIEWER_HEIGHT);

        setPreferredSize(new Dimension(width, height));
    }

    /**
     * Keeps the resource title unless Utils.isNothing flags the data set's name. The whole UI is
     * built here rather than in the constructor, so each call adds a fresh toolbar and panels.
     */
    public void display(DataSetData data, DataSetTable dataSetTable) throws Exception {
        if (!Utils.isNothing(data.getName()))
            setTitle(data.getName());

        JPanel mainPanel = new JPanel(new GridBagLayout());

        _controlPanelSettings = new ControlPanelSettingsSwing();

        JScrollPane settingsScrollPane = new JScrollPane(_controlPanelSettings);
        // Weights of 1 and BOTH fill make the scroll pane take all the space in the centre region.
        mainPanel.add(settingsScrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(2, 5, 0, 5), 0, 0));

        ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.setBorder(null);
        _cancelButton = new JButton(UiResource.CLOSE_LABEL.getValue());
        _cancelButton.setName("closecruddialog");
        btnPanel.add(_cancelButton);

        TToolBar toolbar = new TToolBar();
        toolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Icon-only buttons: the label is empty, so the tooltip and the enabled/disabled icons
        // carry the meaning, and updateControls later switches between them.
        _firstButton = toolbar.addButton("crudfirstcmd",
                "",
                "button",
                ImageLocatorSwing.getIcon(IdeResource.FIRST_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.FIRST_DISABLED_ICON.getValue()),
                CrudResource.FIRST_TOOLTIP.getValue(),
                null, 5,
                true);

        _prevButton = toolbar.addButton("crudprevcmd",
                "",
                "button",
                ImageLocatorSwing.getIcon(IdeResource.PREV_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.PREV_DISABLED_ICON.getValue()),
                CrudResource.PREV_TOOLTIP.getValue(),
                null, 5,
                true);

        _nextButton = toolbar.addButton("crudnextcmd",
                "",
                "button",
                ImageLocatorSwing.getIcon(IdeResource.NEXT_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.NEXT_DISABLED_ICON.getValue()),
                CrudResource.NEXT_TOOLTIP.getValue(),
                null, 5,
                true);

        _lastButton = toolbar.addButton("crudlastcmd",
                "",
                "button",
                ImageLocatorSwing.getIcon(IdeResource.LAST_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.LAST_DISABLED_ICON.getValue()),
                CrudResource.LAST_TOOLTIP.getValue(),
                null, 0,
                true);

        toolbar.addSpacer();

        add(toolbar, BorderLayout.NORTH);
        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // The adapter gets this dialog as its control panel view before anything is populated.
        _controllerAdapter = new CrudControllerAdapter(data, dataSetTable);
        _controllerAdapter.setControlPanelView(this);

        // populate runs before the bundle exists, because the bundle is constructed from the
        // adapter's model on the next step.
        _controllerAdapter.populate(null);

        _controllerBundle = new ControllerBundleSwing(_controllerAdapter.getModel());
        _controllerBundle.setControllerAdapter(_controllerAdapter);

        // The adapter is initialised with the bundle's view, and only after that is the bundle
        // itself initialised.
        _controllerAdapter.init(_controllerBundle.getView());

        _controllerBundle.init();

        // Syncs the navigation buttons with the adapter's starting state before the dialog becomes
        // visible.
        updateControls();

        setVisible(true);
    }

    /**
     * Frees the controller bundle before hiding the window and calling the superclass dispose.
     */
    public void dispose() {
        // _controllerBundle stays null until display runs, so disposing a dialog that was never
        // displayed only hides and releases the window.
        if (_controllerBundle != null)
            _controllerBundle.free();

        setVisible(false);
        super.dispose();
    }

    /**
     * The view argument is ignored; registration always uses the bundle's view.
     */
    public void init(View view, ControlGroup group) {
        try {
            _components = _controlPanelSettings.init(group);
        } catch (Exception ex) {
            // A failure here is reported but does not stop registration. _components then keeps
            // its previous value, which is null on the first call, so in that case only the five
            // buttons are registered.
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), ex);
        }

        registerControls(_controllerBundle.getView());
    }

    /**
     * Hands the four navigation buttons, the Close button and every generated control to the
     * adapter for the given view.
     */
    public void registerControls(View view) {

        _controllerAdapter.addComponent(view, _firstButton);
        _controllerAdapter.addComponent(view, _prevButton);
        _controllerAdapter.addComponent(view, _nextButton);
        _controllerAdapter.addComponent(view, _lastButton);
        _controllerAdapter.addComponent(view, _cancelButton);

        if (_components != null) {
            for (Component component : _components) {
                _controllerAdapter.addComponent(view, component);
            }
        }
    }


    public void setControllerAdapter(ControlPanelControllerAdapter controllerAdapter) {
    }

    /**
     * Showing the dialog also moves focus to the first generated control, if there is one. Hiding
     * it, as dispose does, leaves focus untouched.
     */
    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);

        if (value && _components != null && _components.size() > 0)
            _components.get(0).requestFocus();
    }

    /**
     * Removes exactly the set that registerControls added, including whatever _components holds at
     * the time of the call.
     */
    public void unRegisterControls(View view) {
        _controllerAdapter.removeComponent(view, _firstButton);
        _controllerAdapter.removeComponent(view, _prevButton);
        _controllerAdapter.removeComponent(view, _nextButton);
        _controllerAdapter.removeComponent(view, _lastButton);
        _controllerAdapter.removeComponent(view, _cancelButton);

        if (_components != null) {
            for (Component component : _components) {
                _controllerAdapter.removeComponent(view, component);
            }
        }

    }

    /**
     * Only the four navigation buttons depend on the adapter's state; the Close button is never
     * disabled here.
     */
    public void updateControls() {
        _firstButton.setEnabled(_controllerAdapter.isFirstEnabled());
        _prevButton.setEnabled(_controllerAdapter.isPrevEnabled());
        _nextButton.setEnabled(_controllerAdapter.isNextEnabled());
        _lastButton.setEnabled(_controllerAdapter.isLastEnabled());
    }
}
