/*
 * Shows control groups as a single-selection Swing list, each row drawn with the group's name and
 * an icon looked up from its icon path. A component adapter, built lazily and cleared again on
 * detach, pushes an IndexList of groups from the view into the list model and its selection. It
 * also writes each user selection back into that same IndexList before signalling an action.
 * Through that shared selected index, the IndexList and the list's highlighted row follow each
 * other in both directions.
 */
package com.solnolix.ide.widget.controlpanel.view.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelList;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelListModel;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.ui.common.ImageLocator;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.util.IndexList;
import com.solnolix.util.factory.ObjectFactory;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ControlPanelListSwing extends JList implements ControlPanelList,
        ComponentAdapterProvider {
    private final ControlPanelListModel _listModel;
    private ControlPanelListComponentAdapter _adapter;

    private final ImageLocator<Icon> _imageLocator;

    public ControlPanelListSwing() {
        super();

        // Resolves the icon locator through the object factory, keyed by the ImageLocator
        // interface name, with the Swing implementation's class name passed alongside.
        _imageLocator = ObjectFactory.instance().get(ImageLocator.class
                .getName(), ImageLocatorSwing.class.getName(), ImageLocator.class, true);

        // Single selection keeps getSelectedGroup and valueChanged working with one index, which
        // maps directly onto the IndexList's single selected index.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ControlPanelListCellRenderer());

        // Add a model
        _listModel = new ControlPanelListModel();
        setModel(_listModel);
    }

    /**
     * The adapter is created on the first call only, and later calls return it and ignore their
     * view argument. Once dettach clears the field, the next call builds and registers a fresh
     * adapter.
     */
    public ComponentAdapter getComponentAdapter(final View view) {
        if (_adapter == null) {
            _adapter = new ControlPanelListComponentAdapter(view, this);
        }

        return _adapter;
    }

    /**
     * getSelectedIndex gives -1 when nothing is selected, which yields null here; otherwise the
     * model element at that row is returned as a ControlGroup.
     */
    public ControlGroup getSelectedGroup() {
        int index = getSelectedIndex();

        if (index < 0)
            return null;

        return (ControlGroup) _listModel.getElementAt(index);
    }

    private class ControlPanelListCellRenderer extends DefaultListCellRenderer {
        private Icon getIcon(ControlGroup controlGroup) {
            return _imageLocator.get(controlGroup.getIconPath());
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value, int index, boolean selected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                    value, index, selected, cellHasFocus);

            if (label == null)
                return label;

            Icon icon = null;
            String text = "";

            // Values that are not control groups render as an empty row with no icon.
            if (value != null && value instanceof ControlGroup) {
                ControlGroup controlGroup = (ControlGroup) value;
                text = controlGroup.getName();
                icon = getIcon(controlGroup);
            }

            label.setBorder(new EmptyBorder(2, 2, 2, 2));
            label.setIcon(icon);
            label.setText(text);

            return label;
        }
    }

    public class ControlPanelListComponentAdapter extends SwingComponentAdapter
            implements ListSelectionListener {
        public ControlPanelListComponentAdapter(View view,
                                                ControlPanelListSwing component) {
            super(view, component);

            component.addListSelectionListener(this);
        }

        /**
         * Unhooks the selection listener before the base detach, then clears the outer field so
         * getComponentAdapter can hand out a new adapter later.
         */
        public void dettach() {
            ((JList) getComponent()).removeListSelectionListener(this);
            super.dettach();

            _adapter = null;
        }

        /**
         * Null values and values that are not an IndexList are ignored. Otherwise the model takes
         * the groups and the list selects the IndexList's selected index: an index of 2 highlights
         * the third row, and -1 clears the highlight.
         */
        public void display(final Object newValue) {
            if (newValue == null) {
                return;
            }

            if (!(newValue instanceof IndexList))
                return;

            IndexList<ControlGroup> controlGroups = (IndexList<ControlGroup>) newValue;

            _listModel.setGroups(controlGroups);
            ControlPanelListSwing.this.setSelectedIndex(controlGroups != null
                    ? controlGroups.getSelectedIndex()
                    : -1);
            invalidate();
        }

        /**
         * Skips adjusting events, so a mouse drag across rows is handled once, when it ends. A
         * cleared selection writes -1 back and returns without firing an action; a real row stores
         * its index and then calls actionOccured.
         */
        public void valueChanged(final ListSelectionEvent event) {
            if (event.getValueIsAdjusting())
                return;

            int index = ControlPanelListSwing.this.getSelectedIndex();

            if (index < 0) {
                if (_listModel.getGroups() != null)
                    _listModel.getGroups().setSelectedIndex(-1);

                return;
            }

            if (_listModel.getGroups() != null)
                _listModel.getGroups().setSelectedIndex(index);

            actionOccured();
        }
    }
}
