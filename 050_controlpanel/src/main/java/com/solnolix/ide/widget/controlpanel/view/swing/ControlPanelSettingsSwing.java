/*
 * Builds a settings form for one control group: each control item becomes a component created from
 * its control type's class name, with an optional label. The items are laid out one row each in a
 * two-column grid bag panel. Components that implement ControlConfigurator configure themselves
 * and supply the components to report. Other components are named from the group key plus the item
 * key and reported as they are. Each init call clears and rebuilds the panel, returns the new list
 * of components for the caller to register, and focuses the first component created.
 */
package com.solnolix.ide.widget.controlpanel.view.swing;

import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelSettings;
import com.solnolix.resource.Resource;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ControlPanelSettingsSwing extends ContentPanel implements
        ControlPanelSettings<Component> {
    /**
     * Holds all form rows; it sits in the centre of the border layout, so it receives the panel's
     * full area.
     */
    private final JPanel _detailsPanel;

    public ControlPanelSettingsSwing() {
        super();

        setLayout(new BorderLayout());


        _detailsPanel = new JPanel(new GridBagLayout());

        add(_detailsPanel, BorderLayout.CENTER);
    }

    /**
     * A null group, or a group with no item list, leaves an emptied panel and returns an empty
     * list. Exceptions from the object factory or a configurator propagate to the caller.
     */
    public List<Component> init(ControlGroup controlGroup)
            throws Exception {
        _detailsPanel.removeAll();

        List<Component> components = new ArrayList<Component>();
        List<ControlItem> controlItems = controlGroup != null ? controlGroup
                .getControlItems() : null;
        int row = 0;

        // Remembers the first component created, which receives focus once the whole form is
        // built.
        Component nameComponent = null;

        if (controlItems != null) {

            for (ControlItem controlItem : controlItems) {
                Component label = null;

                // create component
                Component component = (Component) ObjectFactory.instance()
                        .get(controlItem.getControlType().getControlClassName());

                if (nameComponent == null && component != null)
                    nameComponent = component;

                boolean fillArea = false;

                // A configurator sets itself up from the group and item, decides whether its row
                // stretches in both directions, and reports its own named components. Those may be
                // several, and need not include the component itself.
                if (component instanceof ControlConfigurator) {
                    ControlConfigurator<Component, Component> configurator = (ControlConfigurator) component;
                    configurator.configure(component, controlGroup, controlItem);

                    fillArea = configurator.isFillArea();
                    components.addAll(configurator.getNamedComponents());
                } else {
                    // set name
                    component.setName(controlGroup.getKey() + controlItem.getKey());
                    components.add(component);
                }

                // A positive prefX and prefY replace both dimensions. When only one of them is
                // positive, the other keeps the component's current preferred size, so prefX 0 and
                // prefY 80 on a 120x20 component gives 120x80. When neither is positive, the size
                // is left untouched.
                if (controlItem.getControlType().getPrefX() > 0
                        && controlItem.getControlType().getPrefY() > 0) {
                    component.setPreferredSize(new Dimension(controlItem
                            .getControlType().getPrefX(), controlItem
                            .getControlType().getPrefY()));
                } else if (controlItem.getControlType().getPrefX() <= 0
                        && controlItem.getControlType().getPrefY() > 0) {
                    component.setPreferredSize(new Dimension((int) component
                            .getPreferredSize().getWidth(), controlItem
                            .getControlType().getPrefY()));
                } else if (controlItem.getControlType().getPrefX() > 0
                        && controlItem.getControlType().getPrefY() <= 0) {
                    component.setPreferredSize(new Dimension(controlItem
                            .getControlType().getPrefX(), (int) component
                            .getPreferredSize().getHeight()));
                }

                if (!controlItem.getControlType().isEnabled())
                    component.setEnabled(false);

                // A label is created only for a non-empty item label. The client properties ask
                // look and feels that read them for a small variant with no visual margin.
                if (!Utils.isNothing(controlItem.getLabel())) {
                    label = new JLabel(controlItem.getLabel());
                    (((JLabel) label)).setFont(UiStyleSwing.LABEL_FONT);
                    (((JLabel) label)).putClientProperty(
                            "JComponent.sizeVariant", "small");
                    (((JLabel) label)).putClientProperty(
                            "Quaqua.Component.visualMargin",
                            new Insets(0, 0, 0, 0));
                }

                // Reflection sets the item's text on any component with a public setText(String).
                // A missing method or a failed call is logged, not thrown, so the row is still
                // added.
                if (!Utils.isNothing(controlItem.getText())) {
                    try {
                        Method method = component.getClass().getMethod(
                                "setText", new Class[]{String.class});
                        method.invoke(component, new Object[]{controlItem
                                .getText()});
                    } catch (Exception e) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), e);
                    }
                }

                // A fixed preferred width keeps the component from stretching horizontally (fill
                // NONE), unless the row fills its area.
                boolean prefXSet = controlItem.getControlType().getPrefX() > 0;

                // A labelled row puts the label in column 0 with no weight and the component in
                // column 1, where it takes all extra width. The component takes extra height only
                // in fill-area rows, which anchor northwest so the label lines up with the
                // component's top.
                if (label != null) {
                    _detailsPanel
                            .add(
                                    label,
                                    new GridBagConstraints(0, row, 1, 1, 0.0,
                                            0.0,
                                            fillArea
                                                    ? GridBagConstraints.NORTHWEST
                                                    : GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, new Insets(
                                            5, 5, 0, 5), 0, 0));
                    _detailsPanel
                            .add(
                                    component,
                                    new GridBagConstraints(
                                            1,
                                            row,
                                            1,
                                            1,
                                            1.0,
                                            fillArea ? 1.0 : 0.0d,
                                            fillArea
                                                    ? GridBagConstraints.NORTHWEST
                                                    : GridBagConstraints.WEST,
                                            fillArea
                                                    ? GridBagConstraints.BOTH
                                                    : (prefXSet
                                                    ? GridBagConstraints.NONE
                                                    : GridBagConstraints.HORIZONTAL),
                                            new Insets(5, 5, 0, 5), 0, 0));
                } else {
                    // Without a label, the component spans both columns of its row.
                    _detailsPanel
                            .add(component,
                                    new GridBagConstraints(
                                            0,
                                            row,
                                            2,
                                            1,
                                            1.0,
                                            fillArea ? 1.0 : 0.0d,
                                            fillArea
                                                    ? GridBagConstraints.NORTHWEST
                                                    : GridBagConstraints.WEST,
                                            fillArea
                                                    ? GridBagConstraints.BOTH
                                                    : (prefXSet
                                                    ? GridBagConstraints.NONE
                                                    : GridBagConstraints.HORIZONTAL),
                                            new Insets(5, 5, 0, 5), 0, 0));
                }
                row++;
            }

            // A trailing empty panel with vertical weight 1 takes the leftover height, so ordinary
            // rows stay packed at the top. Any fill-area row also has weighty 1 and shares that
            // height with it.
            _detailsPanel.add(new JPanel(), new GridBagConstraints(0, row, 2, 1,
                    1.0, 1.0, GridBagConstraints.SOUTHWEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        }

        // The children were replaced after the panel may already be showing, so layout and
        // painting are requested again.
        revalidate();
        repaint();

        if (nameComponent != null) {
            SwingUtils.requestFocus(nameComponent);
        }

        return components;
    }
}
