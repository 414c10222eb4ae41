package com.solnolix.ui.swing.listeditor;

import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Editor of a list of strings, with buttons to add, edit, delete and move entries. The value is
 * the entries joined by the separator, for example "a;b;c"; every change made through the editor
 * fires the property "value" on this panel. A button shows only when its hint (its tool tip) is
 * set. Set the separator and hints, then call {@link #init()}.
 */
public abstract class ListEditor extends JPanel {

    /**
     * List model that can replace an entry.
     */
    public static class ListEditorModel extends DefaultListModel<String> {
        /**
         * Replaces the entry at the index.
         *
         * @param value new entry
         * @param index index of the entry
         */
        public void edit(final String value, final int index) {
            set(index, value);
        }
    }

    private final ListEditorModel _listModel = new ListEditorModel();

    private final JList<String> _list = new JList<String>(_listModel);

    private String _separator = ";";

    private String _addHint = UiResource.ADD_HINT.getValue();

    private String _delHint = UiResource.DEL_HINT.getValue();

    private String _editHint;

    private String _upHint = UiResource.UP_HINT.getValue();

    private String _downHint = UiResource.DOWN_HINT.getValue();

    private String _inputLabel = UiResource.DEFAULT_INPUT_LABEL.getValue();

    private JButton _addBtn;

    private JButton _editBtn;

    private JButton _delBtn;

    private JButton _upBtn;

    private JButton _downBtn;

    private String _value;

    /**
     * Creates an empty editor; {@link #init()} builds it.
     */
    public ListEditor() {
        super(new BorderLayout(3, 0));

        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.addListSelectionListener(evt -> updateButtons());
    }

    /**
     * Asks for a new entry and adds it.
     */
    public abstract void add();

    /**
     * Asks for a new text of the selected entry and replaces it.
     */
    public abstract void edit();

    /**
     * Builds the list and the buttons whose hints are set.
     */
    public void init() {
        removeAll();

        final JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 2));

        _addBtn = createButton(buttons, _addHint, UiResource.ADD_ICON, UiResource.ADD_DISABLED_ICON);
        _editBtn = createButton(buttons, _editHint, UiResource.EDIT_ICON, UiResource.EDIT_DISABLED_ICON);
        _delBtn = createButton(buttons, _delHint, UiResource.DEL_ICON, UiResource.DEL_DISABLED_ICON);
        _upBtn = createButton(buttons, _upHint, UiResource.UP_ICON, UiResource.UP_DISABLED_ICON);
        _downBtn = createButton(buttons, _downHint, UiResource.DOWN_ICON, UiResource.DOWN_DISABLED_ICON);

        if (_addBtn != null)
            _addBtn.addActionListener(evt -> add());
        if (_editBtn != null)
            _editBtn.addActionListener(evt -> edit());
        if (_delBtn != null)
            _delBtn.addActionListener(evt -> delete());
        if (_upBtn != null)
            _upBtn.addActionListener(evt -> move(-1));
        if (_downBtn != null)
            _downBtn.addActionListener(evt -> move(1));

        final JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);

        add(new JScrollPane(_list), BorderLayout.CENTER);
        add(east, BorderLayout.EAST);

        updateButtons();
        revalidate();
    }

    private JButton createButton(final JPanel panel, final String hint,
                                 final UiResource icon, final UiResource disabledIcon) {
        if (hint == null)
            return null;

        final JButton button = new JButton(ImageLocatorSwing.getIcon(icon.getValue()));
        button.setDisabledIcon(ImageLocatorSwing.getIcon(disabledIcon.getValue()));
        button.setToolTipText(hint);
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setFocusable(false);

        panel.add(button);

        return button;
    }

    /**
     * Adds the entry at the end and selects it; null is ignored.
     *
     * @param value entry
     */
    public void addValue(final String value) {
        if (value == null)
            return;

        _listModel.addElement(value);
        _list.setSelectedIndex(_listModel.size() - 1);
        _list.ensureIndexIsVisible(_listModel.size() - 1);

        updateModel();
    }

    private void delete() {
        final int index = _list.getSelectedIndex();

        if (index < 0)
            return;

        _listModel.remove(index);

        if (_listModel.size() > 0)
            _list.setSelectedIndex(Math.min(index, _listModel.size() - 1));

        updateModel();
    }

    private void move(final int step) {
        final int index = _list.getSelectedIndex();
        final int target = index + step;

        if (index < 0 || target < 0 || target >= _listModel.size())
            return;

        final String entry = _listModel.remove(index);
        _listModel.add(target, entry);
        _list.setSelectedIndex(target);
        _list.ensureIndexIsVisible(target);

        updateModel();
    }

    /**
     * Takes the value from the entries and fires the property "value" if it changed.
     */
    public void updateModel() {
        final StringBuilder value = new StringBuilder();

        for (int i = 0; i < _listModel.size(); i++)
            value.append(i > 0 ? _separator : "").append(_listModel.get(i));

        final String oldValue = _value;
        _value = value.toString();

        updateButtons();
        firePropertyChange("value", oldValue, _value);
    }

    private void updateButtons() {
        final int index = _list.getSelectedIndex();
        final boolean enabled = isEnabled();

        if (_addBtn != null)
            _addBtn.setEnabled(enabled);
        if (_editBtn != null)
            _editBtn.setEnabled(enabled && index >= 0);
        if (_delBtn != null)
            _delBtn.setEnabled(enabled && index >= 0);
        if (_upBtn != null)
            _upBtn.setEnabled(enabled && index > 0);
        if (_downBtn != null)
            _downBtn.setEnabled(enabled && index >= 0 && index < _listModel.size() - 1);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        _list.setEnabled(enabled);
        updateButtons();
    }

    /**
     * Returns the list.
     *
     * @return list
     */
    public JList<String> getList() {
        return _list;
    }

    /**
     * Returns the list model.
     *
     * @return list model
     */
    public ListEditorModel getListModel() {
        return _listModel;
    }

    /**
     * Returns the entries joined by the separator.
     *
     * @return value, empty without entries
     */
    public String getValue() {
        return _value;
    }

    /**
     * Shows the entries of the value, split at the separator; empty entries are skipped.
     *
     * @param value entries joined by the separator, may be null
     */
    public void setValue(final String value) {
        _listModel.clear();

        if (value != null)
            for (String entry : value.split(Pattern.quote(_separator)))
                if (!entry.isEmpty())
                    _listModel.addElement(entry);

        if (_listModel.size() > 0)
            _list.setSelectedIndex(0);

        updateModel();
    }

    /**
     * Returns the label of the input asking for an entry.
     */
    protected String getInputLabel() {
        return _inputLabel;
    }

    /**
     * Sets the text between entries in the value; null or empty means ";".
     */
    public void setSeparator(final String separator) {
        _separator = separator != null && !separator.isEmpty() ? separator : ";";
    }

    /**
     * Sets the tool tip of the add button; null hides the button.
     */
    public void setAddHint(final String hint) {
        _addHint = hint;
    }

    /**
     * Sets the tool tip of the delete button; null hides the button.
     */
    public void setDelHint(final String hint) {
        _delHint = hint;
    }

    /**
     * Sets the tool tip of the edit button; null (the default) hides the button.
     */
    public void setEditHint(final String hint) {
        _editHint = hint;
    }

    /**
     * Sets the tool tip of the move up button; null hides the button.
     */
    public void setUpHint(final String hint) {
        _upHint = hint;
    }

    /**
     * Sets the tool tip of the move down button; null hides the button.
     */
    public void setDownHint(final String hint) {
        _downHint = hint;
    }

    /**
     * Sets the label of the input asking for an entry.
     */
    public void setInputLabel(final String inputLabel) {
        _inputLabel = inputLabel;
    }

    /**
     * Returns the tool tip of the add button, null if there is none.
     */
    protected String getAddHint() {
        return _addHint;
    }

    /**
     * Returns the tool tip of the edit button, null if there is none.
     */
    protected String getEditHint() {
        return _editHint;
    }
}
