/*
 * Builds a dialog where the user picks a chart type from a combo box and edits settings in a
 * scrollable control panel, with chart and close buttons beneath. display() lays out the widgets
 * and wires a ChartControllerAdapter, built from the given data set table, to a
 * ControllerBundleSwing created from the adapter's model. The dialog is handed to the adapter as
 * its ControlPanelView, whose init, registerControls and unRegisterControls methods attach or
 * detach the three fixed widgets and the components the control panel generates. Those generated
 * components live in a shared list that init() replaces, and dispose() frees the adapter and
 * bundle before closing.
 */
package com.solnolix.ide.plugin.chart.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.chart.controller.ChartControllerAdapter;
import com.solnolix.ide.plugin.chart.resource.ChartResource;
import com.solnolix.ide.plugin.chart.view.ChartDialogView;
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
 * <p/>
 * Swing implementation of the chart dialog box.
 */
public class ChartDialogSwing extends TDialog
        implements ChartDialogView, ControlPanelView {
    private ControlPanelSettingsSwing _controlPanelSettings;

    private JButton _chartButton;
    private JButton _cancelButton;

    private KeyValueComboBox _chartExecutorsCb;

    private ControllerBundle _controllerBundle;

    private ChartControllerAdapter _controllerAdapter;

    private List<Component> _components;


    /**
     * Sets only the title, layout and a 680 by 650 preferred size; every widget and the controller
     * wiring are created later, in display().
     */
    public ChartDialogSwing() {
        super(ChartResource.CONFIGURE_CHART_TITLE.getValue(), true);
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(680, 650));

    }

    /**
     * @inheritDoc
     */
    @Override
    public void display(DataSetTable dataSetTable) throws Exception {
        final JPanel mainPanel = new JPanel(new GridBagLayout());

        // A new adapter is built on each display call, so the chart model, control panel and
        // bundle all belong to this dialog instance.
        _controllerAdapter = new ChartControllerAdapter(dataSetTable);
        _controlPanelSettings = new ControlPanelSettingsSwing();

        JScrollPane settingsScrollPane = new JScrollPane(_controlPanelSettings);

        mainPanel.add(settingsScrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1, 1,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(2, 5, 0, 5), 0, 0));

        final ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));

        _chartButton = new JButton(ChartResource.CHART_LABEL.getValue());
        _chartButton.setName("showchartcmd");
        _cancelButton = new JButton(UiResource.CLOSE_LABEL.getValue());
        _cancelButton.setName("closechartdialog");

        btnPanel.add(_chartButton);
        btnPanel.add(_cancelButton);


        final JPanel topPanel = new JPanel(new GridBagLayout());

        JLabel chartLabel = new JLabel(ChartResource.CHART_TYPE_LABEL.getValue());
        chartLabel.setFont(UiStyleSwing.LABEL_FONT);
        _chartExecutorsCb = new KeyValueComboBox();
        _chartExecutorsCb.setName("chart");
        // The combo's items come from the adapter's chart model, which also decides whether the
        // chart button is enabled in updateControls().
        _chartExecutorsCb.setModel(_controllerAdapter.getChartModel());

        topPanel.add(chartLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 7, 0, 5), 0, 0));

        topPanel.add(_chartExecutorsCb, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 5), 0, 0));

        // This empty panel takes all the horizontal weight in column 2, so the label and combo
        // stay packed at the left instead of spreading across the row.
        topPanel.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        add(topPanel, BorderLayout.NORTH);
        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // The adapter receives this dialog as its control panel view before populate(null) is
        // called.
        _controllerAdapter.setControlPanelView(this);
        _controllerAdapter.populate(null);

        // The bundle exists only from here on, and init() reads _controllerBundle.getView() to
        // register controls, so that call depends on this assignment.
        _controllerBundle = new ControllerBundleSwing(_controllerAdapter.getModel());

        _controllerBundle.setControllerAdapter(_controllerAdapter);
        // The adapter is initialised with the bundle's view before the bundle's own init runs.
        _controllerAdapter.init(_controllerBundle.getView());
        _controllerBundle.init();

        // With an empty combo the chart button starts disabled.
        updateControls();

        setDefaultButton(_chartButton);

        // Goes through the overridden setVisible, which also moves focus to the first generated
        // control.
        setVisible(true);
    }


    /**
     * @inheritDoc
     */
    @Override
    public void dispose() {
        _controllerAdapter.free();
        // _controllerBundle is null-checked because it is assigned only in display().
        if (_controllerBundle != null)
            _controllerBundle.free();
        setVisible(false);
        super.dispose();
    }


    /**
     * @inheritDoc
     */
    @Override
    public void init(View view, ControlGroup group) {
        // Detaches the old widgets from the given view first, then rebuilds the list from the
        // group and attaches everything to the bundle's view; if building throws, the error is
        // reported and the previous list is registered again.
        unRegisterControls(view);
        try {
            _components = _controlPanelSettings.init(group);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3,
                    this, ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), ex);
        }
        registerControls(_controllerBundle.getView());
    }

    /**
     * @inheritDoc
     */
    @Override
    public void registerControls(View view) {
        _controllerAdapter.addComponent(view, _cancelButton);
        _controllerAdapter.addComponent(view, _chartButton);
        _controllerAdapter.addComponent(view, _chartExecutorsCb);

        // A null list, as before the first init, registers only the three fixed widgets.
        if (_components != null) {
            for (Component component : _components)
                _controllerAdapter.addComponent(view, component);
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public void setControllerAdapter(ControlPanelControllerAdapter controllerAdapter) {
    }


    /**
     * @see java.awt.Dialog#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        // Focus is requested only when showing and only if at least one generated component
        // exists; hiding, as dispose() does, moves no focus.
        if (value && _components != null && _components.size() > 0)
            _components.get(0).requestFocus();
    }


    /**
     * @inheritDoc
     */
    @Override
    public void unRegisterControls(View view) {
        _controllerAdapter.removeComponent(view, _cancelButton);
        _controllerAdapter.removeComponent(view, _chartButton);
        _controllerAdapter.removeComponent(view, _chartExecutorsCb);

        // Mirrors registerControls so each widget added there is removed from the same view.
        if (_components != null) {
            for (Component component : _components)
                _controllerAdapter.removeComponent(view, component);
        }
    }


    /**
     * @inheritDoc
     */
    @Override
    public void updateControls() {
        // For example, a combo with 0 items disables the button and one with 3 enables it.
        _chartButton.setEnabled(_chartExecutorsCb.getItemCount() > 0);
    }
}
