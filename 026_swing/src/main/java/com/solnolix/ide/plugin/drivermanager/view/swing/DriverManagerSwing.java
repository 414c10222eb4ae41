/*
 * Builds a Swing panel for managing drivers, with a toolbar of save, add, delete and refresh
 * buttons above a control panel that shows driver groups. The first init call creates a
 * DriverManagerControllerAdapter, hands it the control panel and this panel, and populates it from
 * the view's controller; later init calls reuse that adapter. The register and unregister methods
 * pass the four buttons to the adapter, and updateControls enables save and delete from the
 * adapter's state. Several methods use the adapter without a null check, so init must run before
 * confirmation, deactivation or control registration.
 */
package com.solnolix.ide.plugin.drivermanager.view.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.drivermanager.controller.DriverManagerControllerAdapter;
import com.solnolix.ide.plugin.drivermanager.resource.DriverManagerResource;
import com.solnolix.ide.plugin.drivermanager.view.DriverManager;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.view.swing.ControlPanelSwing;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TToolBar;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The driver manager view implementation (Swing).
 */
public class DriverManagerSwing extends IdeContentPanel implements
        DriverManager {
    // the control panel to display driver groups
    private final ControlPanelSwing _controlPanel;

    // the buttons in the tool bar
    private JButton _saveButton;
    private TButton _addButton;
    private TButton _delButton;
    private TButton _refreshButton;

    /**
     * Stays null until the first init call; only updateControls checks for null.
     */
    private DriverManagerControllerAdapter _controllerAdapter = null;

    public DriverManagerSwing() {
        super(new BorderLayout());

        _controlPanel = new ControlPanelSwing("drivermanagergroups");
        // Adds a 5-pixel empty margin on every side of the groups panel.
        _controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        add(createToolBar(), BorderLayout.NORTH);
        add(_controlPanel, BorderLayout.CENTER);
    }

    public void confirmDeleteDriver(final Controller controller,
                                    final ControlGroup driver) {
        // A return of 0 equals JOptionPane.YES_OPTION, so the driver is deleted only when the user
        // picks Yes; No or closing the dialog leaves it in place.
        if (0 == JOptionPane.showConfirmDialog(DriverManagerSwing.this,
                DriverManagerResource.CONFIRM_DELETE_DRIVER.getValue(),
                SystemConfig.instance().getTitle("Data Explorer"),
                JOptionPane.YES_NO_OPTION)) {
            _controllerAdapter.deleteDriver(controller, driver);
        }
    }

    /**
     * Called from the constructor, so all four button fields are set before any other method runs;
     * the toolbar is also installed through setToolBar and returned so the constructor can place
     * it at the top.
     */
    public TToolBar createToolBar() {
        final TToolBar toolbar = new TToolBar();

        _saveButton = toolbar.addButton("savedrivers", "", null,
                ImageLocatorSwing.getIcon(IdeResource.SAVE_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.SAVE_DISABLED_ICON.
                        getValue()),
                DriverManagerResource.SAVE_DRIVERS_TOOLTIP.getValue(), null, 0,
                true);

        // Save stays disabled until updateControls finds the adapter dirty.
        _saveButton.setEnabled(false);

        toolbar.addSeparator();

        _addButton = toolbar.addButton("adddriver", "", null,
                ImageLocatorSwing.getIcon(UiResource.ADD_ICON.getValue()),
                ImageLocatorSwing.getIcon(UiResource.ADD_DISABLED_ICON.
                        getValue()),
                DriverManagerResource.ADD_DRIVER_TOOLTIP.getValue(), null, 5,
                true);

        _delButton = toolbar.addButton("deldriver", "", null,
                ImageLocatorSwing.getIcon(UiResource.DEL_ICON.getValue()),
                ImageLocatorSwing.getIcon(UiResource.DEL_DISABLED_ICON.
                        getValue()),
                DriverManagerResource.DEL_DRIVER_TOOLTIP.getValue(), null, 0,
                true);

        // Delete stays disabled until updateControls finds the adapter has items.
        _delButton.setEnabled(false);

        toolbar.addSeparator();

        // No disabled icon is given, and unlike save and delete this button is not disabled here.
        _refreshButton = toolbar.addButton("refreshdrivers", "", null,
                ImageLocatorSwing.getIcon(IdeResource.REFRESH_ICON.getValue()),
                null,
                IdeResource.REFRESH_TOOLTIP.getValue(), null, 0,
                true);

        toolbar.addSpacer();
        toolbar.addHorizSeparator(SwingConstants.CENTER);

        setToolBar(toolbar);

        return toolbar;
    }

    public void deactivate(View view) {
        // Needs init to have run, since the adapter is used without a null check.
        _controllerAdapter.free(view);
    }

    public void display() {
    }

    public String getCommonPropertyName() {
        return null;
    }

    public PluginControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    public int getNumberOfPanels() {
        return 1;
    }

    public void init(View v, IdeNode ideNode, IdeControllerAdapter controllerAdapter) throws Exception {
        // The adapter is built and populated only once per panel, so later init calls do not
        // reload the driver groups.
        if (null == _controllerAdapter) {
            _controllerAdapter = new DriverManagerControllerAdapter();
            _controllerAdapter.setControlPanelView(_controlPanel);
            _controllerAdapter.setDriverManager(this);
            _controllerAdapter.populate(v.getController());
        }

        // Runs on every call, including the first, after any populate.
        _controllerAdapter.init(v);
    }

    public boolean keepAlive() {
        return false;
    }

    @Override
    public void registerControls(View v) {
        // The adapter must already exist, so init has to precede registration.
        super.registerControls(v);

        _controlPanel.registerControls(v);

        _controllerAdapter.addComponent(v, _saveButton);
        _controllerAdapter.addComponent(v, _addButton);
        _controllerAdapter.addComponent(v, _delButton);
        _controllerAdapter.addComponent(v, _refreshButton);
    }

    @Override
    public void unRegisterControls(View v) {
        // Mirrors registerControls, removing the same control panel and four buttons.
        super.unRegisterControls(v);

        _controlPanel.unRegisterControls(v);

        _controllerAdapter.removeComponent(v, _saveButton);
        _controllerAdapter.removeComponent(v, _addButton);
        _controllerAdapter.removeComponent(v, _delButton);
        _controllerAdapter.removeComponent(v, _refreshButton);
    }

    public void updateControls() {
        // With no adapter yet, both save and delete are disabled.
        _saveButton.setEnabled(_controllerAdapter != null ? _controllerAdapter.isDirty() : false);

        _delButton.setEnabled(_controllerAdapter != null ? _controllerAdapter.hasItems() : false);
    }

    public IdeNode validate(IdeNode ideNode) {
        // Returns the given node unchanged, with no checks.
        return ideNode;
    }
}
