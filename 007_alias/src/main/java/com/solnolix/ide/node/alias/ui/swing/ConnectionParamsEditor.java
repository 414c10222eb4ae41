/*
 * Builds two grid-bag panels, one for labels and one for inputs, that edit an alias node's
 * connection settings, and writes edits back into that node. init clears the old state. It then
 * shows either a combo box of aliases taken from the node's alias reader class, or, when no combo
 * box was built, one text field per variable in the URL pattern, prefilled from the stored URL
 * parameters. The URL field is always the last row. Focus and document callbacks go through
 * sendChange, and combo selections go through itemStateChanged; both mark the node dirty and
 * refresh the node editor only when the URL really changes.
 */
package com.solnolix.ide.node.alias.ui.swing;

import com.solnolix.etl.aliasreader.AliasReader;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.resource.AliasResource;
import com.solnolix.ide.node.alias.view.AliasNodeEditor;
import com.solnolix.resource.Resource;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.ui.swing.common.KeyValueComboBox;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.KeyValue;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Manages connection parameters for an alias node.
 */
public class ConnectionParamsEditor extends JComponent implements FocusListener, DocumentListener, ItemListener {
    private JPanel _labelPanel;
    private JPanel _paramsPanel;
    private TTextField _urlField;
    /**
     * Variables parsed from the URL pattern, keyed by name in pattern order; sendChange refreshes
     * their values from the text fields and substitutes them into the pattern.
     */
    private LinkedHashMap<String, TypedKeyValue<String, String>> _vars;
    /**
     * Text fields keyed by the same names as _vars; filled only by init and emptied by clear.
     */
    private Map<String, TTextField> _fields;
    private AliasNode _node;
    private AliasNodeEditor _aliasNodeEditor;
    private KeyValueComboBox _aliasReaderCb;

    /**
     * True while init runs, so listener callbacks fired while fields are being populated do not
     * write back into the node.
     */
    private boolean _isInitializing;

    /**
     * Constructs a ConnectionParamsEditor instance. 
     */
    public ConnectionParamsEditor() {
        _labelPanel = new JPanel(new GridBagLayout());
        _paramsPanel = new JPanel(new GridBagLayout());

        _urlField = new TTextField();
        _vars = null;
        _fields = new HashMap<>();

        _node = null;
        _aliasNodeEditor = null;
        _aliasReaderCb = null;
        _isInitializing = false;
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
        sendChange();
    }

    /**
     * Clears all textfields. 
     */
    public void clear() {
        // The old fields and combo box are detached from this listener before being dropped, so
        // stale components cannot push changes into a node; _urlField is kept and reused.
        _labelPanel.removeAll();
        _paramsPanel.removeAll();

        for (final String key : _fields.keySet()) {
            final TTextField field = _fields.get(key);
            field.removeFocusListener(this);
        }
        if (_aliasReaderCb != null) {
            _aliasReaderCb.removeItemListener(this);
        }
        _fields.clear();
        if (_vars != null) {
            _vars.clear();
        }

        _node = null;
        _aliasNodeEditor = null;
    }

    @Override
    public void focusGained(final FocusEvent e) {

    }

    @Override
    public void focusLost(final FocusEvent e) {
        sendChange();
    }

    /**
     * The label's height is forced to the field's preferred height so that rows in the two
     * separate panels line up; its width stays the label's own.
     */
    public JLabel getLabel(final String text, final JComponent forField) {
        final JLabel label = new JLabel(text);
        label.setFont(UiStyleSwing.LABEL_FONT);
        final Dimension labelDim = label.getPreferredSize();
        final Dimension dim = forField.getPreferredSize();
        labelDim.setSize(labelDim.getWidth(), dim.getHeight());
        label.setPreferredSize(labelDim);
        return label;
    }

    public JPanel getLabelPanel() {
        return _labelPanel;
    }

    public JPanel getParamsPanel() {
        return _paramsPanel;
    }

    /**
     * Every parameter field gets this editor as its focus listener, so leaving a field triggers
     * sendChange.
     */
    public TTextField getTextField(final String name) {
        final TTextField field = new TTextField();
        field.addFocusListener(this);

        return field;
    }

    public TTextField getUrlField() {
        return _urlField;
    }

    /**
     * Initializes ConnectionParamsEditor with node and alias node editor.
     */
    public void init(final AliasNode node, final AliasNodeEditor aliasNodeEditor) {
        try {
            _isInitializing = true;
            clear();

            int row = 0;
            final int top = 5;

            _node = node;
            _aliasNodeEditor = aliasNodeEditor;
            _aliasReaderCb = null;

            // The reader class is created by name, and any failure, including an empty alias list,
            // leaves _aliasReaderCb null so that the variable fields are used instead.
            if (!Utils.isNothing(node.getAliasReaderClassName())) {
                try {
                    final AliasReader aliasReader = (AliasReader) ObjectFactory.instance().get(
                            node.getAliasReaderClassName(), true);
                    final List<KeyValue> list = aliasReader.getAliases();
                    if (list != null && list.size() > 0) {
                        _aliasReaderCb = new KeyValueComboBox();
                        _aliasReaderCb.setModel(new KeyValueComboBoxModel(list));
                        _aliasReaderCb.addItemListener(this);

                        // The label uses row without advancing it and the combo box uses row++, so
                        // both sit on row 0 and later rows start at 1.
                        _labelPanel
                                .add(getLabel(AliasResource.CONNECTION_LABEL.getValue(), _aliasReaderCb), new GridBagConstraints(
                                        0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                                        top, 0, 0, 0), 0, 0));

                        _paramsPanel.add(_aliasReaderCb, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
                                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(top, 0, 0, 5), 0, 0));
                    }
                } catch (Throwable ex) {
                    Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
                }
            }

            // Variable fields are built only when no combo box exists and the node has a URL
            // pattern; otherwise only the URL row follows.
            if (_aliasReaderCb == null && !Utils.isNothing(node.getUrlPattern())) {
                _vars = Utils.getVariables(node.getUrlPattern(), '<', '>');

                final LinkedHashMap<String, String> props = Utils.getPropertiesMap(node.getUrlParams());

                if (_vars != null && _vars.size() > 0) {
                    for (final String key : _vars.keySet()) {
                        final TypedKeyValue<String, String> fld = _vars.get(key);
                        final TTextField field = getTextField(key);

                        if (props.containsKey(key)) {
                            fld.setValue(props.get(key));
                            field.setText(props.get(key));
                        }

                        // Label and field each take row++, so a label lands on row n in one panel
                        // and its field on row n+1 in the other; grid-bag rows holding no
                        // component have no height, so the two still line up.
                        _labelPanel.add(getLabel(fld.getKey() + ":", field), new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
                                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(top, 0, 0, 0), 0, 0));
                        _paramsPanel.add(field, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL, new Insets(top, 0, 0, 5), 0, 0));

                        _fields.put(key, field);
                    }
                }
            }

            // The URL row reuses the current row without advancing it, making it the last row in
            // both panels.
            _labelPanel.add(getLabel(AliasResource.URL_LABEL.getValue(), _urlField), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(top, 0, 0, 0), 0, 0));

            _paramsPanel.add(_urlField, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(top, 0, 0, 5), 0, 0));

            // setEnabled can make the URL field read-only, so each init makes it editable again.
            _urlField.setEditable(true);
        } finally {
            _isInitializing = false;
        }
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
        sendChange();
    }

    @Override
    public void itemStateChanged(final ItemEvent event) {
        // Only selection acts; the deselection event for the previous item is ignored. The chosen
        // key becomes both the URL parameters and the URL, and reselecting the current URL returns
        // early without dirtying the node.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            final String value = Utils.makeString(((KeyValue) event.getItem()).getKey());
            if (Utils.makeString(_node.getUrl()).equals(Utils.makeString(value))) {
                return;
            }

            _node.setUrlParams(value);
            _node.setUrl(value);
            _node.setDirty(true);
            _aliasNodeEditor.updateUi();
        }
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
        sendChange();
    }

    private void sendChange() {
        if (_isInitializing) {
            return;
        }

        // No write-back happens in plain URL mode, where there are no variables, or after clear.
        if (_vars == null || _vars.size() == 0 || _fields.size() == 0) {
            return;
        }

        // Parameters are concatenated in _vars order: host "db" and port "" give "host=db;port=;".
        String urlParams = "";
        for (final String key : _vars.keySet()) {
            final TTextField field = _fields.get(key);
            final String value = Utils.makeString(field.getText());
            urlParams += key + "=" + value + ";";

            _vars.get(key).setValue(value);
        }

        _node.setUrlParams(urlParams);

        // The comparison skips dirtying and refreshing when the rebuilt URL matches the stored
        // one, for example when focus leaves an unedited field.
        final String value = Utils.setVarValues(_node.getUrlPattern(), _vars, '<', '>');

        if (Utils.makeString(_node.getUrl()).equals(Utils.makeString(value))) {
            return;
        }

        _node.setUrl(value);
        _node.setDirty(true);
        _aliasNodeEditor.updateUi();
    }

    @Override
    public void setEnabled(final boolean value) {
        // In plain mode only the URL field is toggled; otherwise the URL is derived, so it is made
        // read-only and every other input in the params panel, including the combo box, is
        // toggled.
        if (_aliasReaderCb == null && (_vars == null || _vars.size() == 0)) {
            _urlField.setEnabled(value);
        } else {
            _urlField.setEditable(false);

            for (final Component component : _paramsPanel.getComponents()) {
                if (component != _urlField) {
                    component.setEnabled(value);
                }
            }
        }
    }
}
