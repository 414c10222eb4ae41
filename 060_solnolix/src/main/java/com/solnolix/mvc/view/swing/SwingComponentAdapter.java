package com.solnolix.mvc.view.swing;

import com.solnolix.mvc.controller.Behavior;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.View;
import com.solnolix.util.KeyValue;
import com.solnolix.util.IndexList;
import com.solnolix.util.log.Logger;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Collection;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Adapter of a Swing component. Subclasses written for a particular component show values in
 * {@link #display(Object)} and report with {@link #actionOccured()}. The default adapter a view
 * makes for other components binds them by their standard Swing type:
 * <ul>
 * <li>text components store their text when they lose the focus and before the view fires any
 * command; with {@link Behavior#UPDATE_AS_TYPED} as it is typed. Formatted fields store their
 * committed value (committed while typing too with that flag);</li>
 * <li>check boxes, radio and toggle buttons store their selected state (Boolean);</li>
 * <li>combo boxes store the selected item, lists the selected value, trees the user object of the
 * selected node, tables the selected row, spinners their value;</li>
 * <li>other components with public getValue()/setValue(x) methods store the value when they fire
 * the property "value".</li>
 * </ul>
 * Storing a value fires the command of the component's name afterwards; buttons and menu items
 * only fire their command.
 */
public class SwingComponentAdapter implements ComponentAdapter {
    private final View _view;
    private final Object _component;
    private final long _behavior;

    private Listener _listener;
    private boolean _displaying;
    private boolean _storing;
    private boolean _flushing;
    private boolean _detached;

    /**
     * Set while a text field holds text typed but not yet stored.
     */
    private boolean _pending;

    /**
     * Listens to the component for the default binding.
     */
    private final class Listener implements DocumentListener, ActionListener, ItemListener, ListSelectionListener,
            TreeSelectionListener, ChangeListener, PropertyChangeListener, FocusListener {

        public void actionPerformed(final ActionEvent event) {
            if (_component instanceof JComboBox) {
                final Object selected = ((JComboBox<?>) _component).getSelectedItem();

                if (selected != null)
                    store(selected, true);
            } else if (!_displaying) {
                actionOccured();
            }
        }

        public void changedUpdate(final DocumentEvent event) {
            textChanged();
        }

        public void focusGained(final FocusEvent event) {
        }

        public void focusLost(final FocusEvent event) {
            if (_pending)
                store(readValue(), true);
        }

        public void insertUpdate(final DocumentEvent event) {
            textChanged();
        }

        public void itemStateChanged(final ItemEvent event) {
            // the command follows with the action event of a user's click
            store(((AbstractButton) _component).isSelected(), false);
        }

        public void propertyChange(final PropertyChangeEvent event) {
            store(readValue(), true);
        }

        public void removeUpdate(final DocumentEvent event) {
            textChanged();
        }

        public void stateChanged(final ChangeEvent event) {
            store(readValue(), true);
        }

        public void valueChanged(final ListSelectionEvent event) {
            if (!event.getValueIsAdjusting())
                store(readValue(), true);
        }

        public void valueChanged(final TreeSelectionEvent event) {
            store(readValue(), true);
        }

        private void textChanged() {
            if (_displaying || _detached)
                return;

            if (_component instanceof JFormattedTextField) {
                if (isBehaviorSet(Behavior.UPDATE_AS_TYPED))
                    SwingUtilities.invokeLater(SwingComponentAdapter.this::commit);
            } else if (isBehaviorSet(Behavior.UPDATE_AS_TYPED)) {
                store(readValue(), true);
            } else {
                _pending = true;
            }
        }
    }

    /**
     * @param view      the view the component is added to
     * @param component the component
     */
    public SwingComponentAdapter(final View view, final Object component) {
        _view = view;
        _component = component;
        _behavior = view != null ? view.getBehavior(component) : 0L;
    }

    /**
     * Fires the command named like the component.
     */
    public void actionOccured() {
        actionOccured(getName());
    }

    /**
     * Fires the named command.
     *
     * @param name command name
     */
    public void actionOccured(final String name) {
        if (!_detached && _view != null)
            _view.actionOccured(this, name);
    }

    /**
     * Stops listening to the component.
     */
    public void dettach() {
        _detached = true;

        if (_listener == null)
            return;

        final Listener listener = _listener;
        _listener = null;

        if (_component instanceof JTextComponent) {
            ((JTextComponent) _component).getDocument().removeDocumentListener(listener);
            ((JTextComponent) _component).removeFocusListener(listener);
        }
        if (_component instanceof JFormattedTextField)
            ((JFormattedTextField) _component).removePropertyChangeListener("value", listener);
        if (_component instanceof AbstractButton) {
            ((AbstractButton) _component).removeActionListener(listener);
            ((AbstractButton) _component).removeItemListener(listener);
        }
        if (_component instanceof JComboBox)
            ((JComboBox<?>) _component).removeActionListener(listener);
        if (_component instanceof JList)
            ((JList<?>) _component).removeListSelectionListener(listener);
        if (_component instanceof JTree)
            ((JTree) _component).removeTreeSelectionListener(listener);
        if (_component instanceof JTable)
            ((JTable) _component).getSelectionModel().removeListSelectionListener(listener);
        if (_component instanceof JSpinner)
            ((JSpinner) _component).removeChangeListener(listener);
        if (_component instanceof Component && !isStandard() && method("getValue", 0) != null)
            ((Component) _component).removePropertyChangeListener("value", listener);
    }

    /**
     * Shows the value in the component, according to its Swing type; the component's own change
     * events are not reported meanwhile.
     *
     * @param value the value
     */
    public void display(final Object value) {
        // A value shown while this component stores its own (the model's answer to it) is shown
        // afterwards, unless the user has changed the component meanwhile.
        if (_storing) {
            final Object entered = readValue();

            SwingUtilities.invokeLater(() -> {
                if (!_detached && Objects.equals(entered, readValue()))
                    display(value);
            });
            return;
        }

        _displaying = true;

        try {
            show(value);
            _pending = false;
        } finally {
            _displaying = false;
        }
    }

    /**
     * @return the component
     */
    public Object getComponent() {
        return _component;
    }

    /**
     * @return the component's name
     */
    public String getName() {
        return _component instanceof Component ? ((Component) _component).getName() : null;
    }

    /**
     * @param behavior behavior flags
     * @return true when all the given flags were set when the component was added
     */
    public boolean isBehaviorSet(final long behavior) {
        return behavior != 0 && (_behavior & behavior) == behavior;
    }

    /**
     * Stores text typed but not stored yet, without firing a command; the view calls it before it
     * fires any command, so that commands see what the user entered.
     */
    void flush() {
        if (_listener == null || _detached || _displaying || _storing)
            return;

        _flushing = true;

        try {
            if (_component instanceof JFormattedTextField)
                commit();
            else if (_pending)
                store(readValue(), false);
        } finally {
            _flushing = false;
        }
    }

    /**
     * Starts the default binding of the component.
     */
    void attach() {
        if (_listener != null)
            return;

        final Listener listener = new Listener();
        _listener = listener;

        if (_component instanceof JTextComponent) {
            ((JTextComponent) _component).getDocument().addDocumentListener(listener);
            if (!(_component instanceof JFormattedTextField))
                ((JTextComponent) _component).addFocusListener(listener);
        }
        if (_component instanceof JFormattedTextField)
            ((JFormattedTextField) _component).addPropertyChangeListener("value", listener);
        if (_component instanceof AbstractButton) {
            ((AbstractButton) _component).addActionListener(listener);
            if (isToggle())
                ((AbstractButton) _component).addItemListener(listener);
        }
        if (_component instanceof JComboBox)
            ((JComboBox<?>) _component).addActionListener(listener);
        if (_component instanceof JList)
            ((JList<?>) _component).addListSelectionListener(listener);
        if (_component instanceof JTree)
            ((JTree) _component).addTreeSelectionListener(listener);
        if (_component instanceof JTable)
            ((JTable) _component).getSelectionModel().addListSelectionListener(listener);
        if (_component instanceof JSpinner)
            ((JSpinner) _component).addChangeListener(listener);
        if (_component instanceof Component && !isStandard() && method("getValue", 0) != null)
            ((Component) _component).addPropertyChangeListener("value", listener);
    }

    /**
     * Commits the text of a formatted field when it parses; the field then fires "value".
     */
    private void commit() {
        final JFormattedTextField field = (JFormattedTextField) _component;

        try {
            if (!_detached && field.isEditValid() && !Objects.equals(field.getText(), format(field)))
                field.commitEdit();
        } catch (ParseException ex) {
            // the text is not a value yet
        }
    }

    /**
     * @return the text the field shows for its current value
     */
    private static String format(final JFormattedTextField field) {
        try {
            return field.getFormatter() != null ? field.getFormatter().valueToString(field.getValue())
                    : String.valueOf(field.getValue());
        } catch (ParseException ex) {
            return null;
        }
    }

    private boolean isStandard() {
        return _component instanceof JTextComponent || _component instanceof AbstractButton
                || _component instanceof JComboBox || _component instanceof JList || _component instanceof JTree
                || _component instanceof JTable || _component instanceof JSpinner || _component instanceof JLabel;
    }

    private boolean isToggle() {
        return _component instanceof JToggleButton || _component instanceof JCheckBoxMenuItem
                || _component instanceof JRadioButtonMenuItem;
    }

    private Method method(final String name, final int argc) {
        for (Method method : _component.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argc && !method.isBridge())
                return method;
        }

        return null;
    }

    /**
     * @return the value the user entered in the component
     */
    private Object readValue() {
        if (_component instanceof JPasswordField)
            return new String(((JPasswordField) _component).getPassword());
        if (_component instanceof JFormattedTextField)
            return ((JFormattedTextField) _component).getValue();
        if (_component instanceof JTextComponent)
            return ((JTextComponent) _component).getText();
        if (_component instanceof JComboBox)
            return ((JComboBox<?>) _component).getSelectedItem();
        if (_component instanceof JList)
            return ((JList<?>) _component).getSelectedValue();
        if (_component instanceof JTree) {
            final TreePath path = ((JTree) _component).getSelectionPath();
            final Object node = path != null ? path.getLastPathComponent() : null;

            return node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
        }
        if (_component instanceof JTable)
            return ((JTable) _component).getSelectedRow();
        if (_component instanceof JSpinner)
            return ((JSpinner) _component).getValue();

        final Method getter = method("getValue", 0);

        try {
            return getter != null ? getter.invoke(_component) : null;
        } catch (ReflectiveOperationException ex) {
            Logger.log(2, this, "Cannot read the value of " + getName(), ex);
            return null;
        }
    }

    /**
     * Shows a value according to the component's Swing type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void show(final Object value) {
        if (_component instanceof JFormattedTextField) {
            final JFormattedTextField field = (JFormattedTextField) _component;

            if (!Objects.equals(field.getValue(), value))
                field.setValue(value);
        } else if (_component instanceof JTextComponent) {
            final JTextComponent text = (JTextComponent) _component;
            final String str = value != null ? value.toString() : "";

            if (!str.equals(text.getText()))
                text.setText(str);
        } else if (_component instanceof AbstractButton) {
            if (isToggle() && (value instanceof Boolean || value == null))
                ((AbstractButton) _component).setSelected(Boolean.TRUE.equals(value));
        } else if (_component instanceof JLabel) {
            if (value instanceof Icon)
                ((JLabel) _component).setIcon((Icon) value);
            else
                ((JLabel) _component).setText(value != null ? value.toString() : "");
        } else if (_component instanceof JComboBox) {
            showInComboBox((JComboBox) _component, value);
        } else if (_component instanceof JList) {
            showInList((JList) _component, value);
        } else if (_component instanceof JTree) {
            if (value instanceof TreeModel)
                ((JTree) _component).setModel((TreeModel) value);
        } else if (_component instanceof JTable) {
            final JTable table = (JTable) _component;

            if (value instanceof Number && ((Number) value).intValue() < table.getRowCount()) {
                final int row = ((Number) value).intValue();

                if (row < 0)
                    table.clearSelection();
                else
                    table.setRowSelectionInterval(row, row);
            }
        } else if (_component instanceof JSpinner) {
            if (value != null && !value.equals(((JSpinner) _component).getValue()))
                ((JSpinner) _component).setValue(value);
        } else {
            showByMethod(value);
        }
    }

    private static void showInComboBox(final JComboBox<Object> comboBox, final Object value) {
        final Object selected = comboBox.getSelectedItem();

        if (Objects.equals(selected, value)
                || (selected instanceof KeyValue && value != null && Objects.equals(((KeyValue<?, ?>) selected).getKey(), value)))
            return;

        if (value == null) {
            comboBox.setSelectedIndex(-1);
            return;
        }

        for (int i = 0; i < comboBox.getItemCount(); i++) {
            final Object item = comboBox.getItemAt(i);

            if (value.equals(item) || (item instanceof KeyValue && value.equals(((KeyValue<?, ?>) item).getKey()))) {
                comboBox.setSelectedIndex(i);
                return;
            }
        }

        comboBox.setSelectedItem(value);
    }

    /**
     * A list model or a collection replaces the list content (an IndexList keeps its selected
     * index); any other value is selected.
     */
    private static void showInList(final JList<Object> list, final Object value) {
        if (value instanceof ListModel) {
            list.setModel((ListModel<Object>) value);
        } else if (value instanceof Collection) {
            list.setListData(((Collection<?>) value).toArray());

            if (value instanceof IndexList)
                list.setSelectedIndex(((IndexList<?>) value).getSelectedIndex());
        } else if (!Objects.equals(list.getSelectedValue(), value)) {
            if (value == null)
                list.clearSelection();
            else
                list.setSelectedValue(value, true);
        }
    }

    /**
     * Shows a value through a public one-argument setValue method that takes it (or its text).
     */
    private void showByMethod(final Object value) {
        for (Method method : _component.getClass().getMethods()) {
            if (!method.getName().equals("setValue") || method.getParameterCount() != 1 || method.isBridge())
                continue;

            final Class<?> type = method.getParameterTypes()[0];
            final Object arg = value == null || type.isInstance(value) ? value
                    : type == String.class ? value.toString() : null;

            if (type.isPrimitive() || (arg == null && value != null))
                continue;

            try {
                method.invoke(_component, arg);
            } catch (ReflectiveOperationException ex) {
                Logger.log(2, this, "Cannot show the value of " + getName(), ex);
            }

            return;
        }
    }

    /**
     * Stores a value the user entered, then fires the command named like the component when
     * asked to.
     */
    private void store(final Object value, final boolean fireAction) {
        if (_displaying || _detached || _storing)
            return;

        _storing = true;
        _pending = false;

        try {
            _view.valueChanged(this, value);
        } finally {
            _storing = false;
        }

        if (fireAction && !_flushing)
            actionOccured();
    }
}
