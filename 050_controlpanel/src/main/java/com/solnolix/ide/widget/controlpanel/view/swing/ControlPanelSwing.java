/*
 * Splits the control panel into a list of control groups on the left and a scrollable settings
 * form on the right. init rebuilds the form for a group: it unregisters the old form components
 * from the controller adapter, builds new ones, then registers them. This keeps the adapter from
 * holding components that are no longer shown. registerControls and unRegisterControls use the
 * adapter without a null check, so setControllerAdapter has to be called before them.
 */
package com.solnolix.ide.widget.controlpanel.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelView;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.swing.common.TSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ControlPanelSwing extends TSplitPane implements ControlPanelView {
    private final LeftPanel _leftPanel;
    private final RightPanel _rightPanel;
    private ControlPanelControllerAdapter _controllerAdapter;
    /**
     * The form components from the latest successful build, or null before the first. If a build
     * throws, the previous list stays in place and init registers it again.
     */
    private List<Component> _components = null;

    private class LeftPanel extends JPanel {
        public ControlPanelListSwing _controlPanelList;

        public LeftPanel(String name) {
            super();
            setLayout(new BorderLayout());

            _controlPanelList = new ControlPanelListSwing();
            _controlPanelList.setName(name);
            JScrollPane scrollPane = new JScrollPane(_controlPanelList);
            // A page-scroll click moves the list 25 pixels.
            scrollPane.getVerticalScrollBar().setBlockIncrement(25);
            add(scrollPane, BorderLayout.CENTER);
        }
    }

    private class RightPanel extends JPanel {
        private final ControlPanelSettingsSwing _controlPanelSettings;
        private final JScrollPane _settingsScrollPane;

        public RightPanel() {
            super();
            setLayout(new BorderLayout());

            _controlPanelSettings = new ControlPanelSettingsSwing();
            _settingsScrollPane = new JScrollPane(_controlPanelSettings);
            add(_settingsScrollPane, BorderLayout.CENTER);
        }
    }

    public ControlPanelSwing(String name) {
        super();
        setBorder(null);
        // The divider starts 300 pixels from the left and is 5 pixels wide.
        setDividerLocation(300);
        setDividerSize(5);

        _leftPanel = new LeftPanel(name);
        _rightPanel = new RightPanel();

        setLeftComponent(_leftPanel);
        setRightComponent(_rightPanel);
    }

    public List<Component> getControlPanelComponents() {
        return _components;
    }

    public ControlPanelListSwing getList() {
        return _leftPanel._controlPanelList;
    }

    /**
     * Unregistering has to come before the rebuild, because the rebuild replaces _components and
     * the old list would otherwise be lost while still registered. A build failure goes to the
     * default exception handler, and registration still runs.
     */
    public void init(View view, ControlGroup group) {
        unRegisterPanelControls(view);

        try {
            _components = _rightPanel._controlPanelSettings.init(group);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), ex);
        }

        registerPanelControls(view);
    }

    /**
     * Registers the group list together with the current form components. unRegisterControls
     * mirrors this for removal.
     */
    public void registerControls(View view) {
        _controllerAdapter.addComponent(view, _leftPanel._controlPanelList);
        registerPanelControls(view);
    }

    public void registerPanelControls(View view) {
        if (_components != null) {
            for (Component component : _components)
                _controllerAdapter.addComponent(view, component);
        }
    }

    public void setControllerAdapter(ControlPanelControllerAdapter controllerAdapter) {
        _controllerAdapter = controllerAdapter;
    }

    public void unRegisterControls(final View view) {
        _controllerAdapter.removeComponent(view, _leftPanel._controlPanelList);
        unRegisterPanelControls(view);
    }

    public void unRegisterPanelControls(final View view) {
        if (_components != null) {
            for (Component component : _components)
                _controllerAdapter.removeComponent(view, component);
        }
    }
}
