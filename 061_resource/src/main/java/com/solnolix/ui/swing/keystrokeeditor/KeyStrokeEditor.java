package com.solnolix.ui.swing.keystrokeeditor;

import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor of a key stroke written as text, modifiers first and the key last, for example
 * "Ctrl Shift 1" or "F7". The user picks the modifiers and the key from two combo boxes. The value
 * is that text, or null without a key; changes fire the property "value" on this panel.
 */
public class KeyStrokeEditor extends JPanel {
    private static final String[] MODIFIERS = {"", "Ctrl", "Alt", "Shift", "Meta", "Ctrl Alt",
            "Ctrl Shift", "Alt Shift", "Ctrl Alt Shift", "Meta Shift", "Meta Alt"};

    private static final String[] NAMED_KEYS = {"ENTER", "SPACE", "TAB", "ESCAPE", "BACK_SPACE",
            "INSERT", "DELETE", "HOME", "END", "PAGE_UP", "PAGE_DOWN", "UP", "DOWN", "LEFT", "RIGHT"};

    private final JComboBox<String> _modifierCb;

    private final JComboBox<String> _keyCb;

    private String _value;

    /**
     * Creates the editor with no key stroke.
     */
    public KeyStrokeEditor() {
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));

        final List<String> keys = new ArrayList<String>();
        keys.add("");
        for (char c = 'A'; c <= 'Z'; c++)
            keys.add(String.valueOf(c));
        for (char c = '0'; c <= '9'; c++)
            keys.add(String.valueOf(c));
        for (int i = 1; i <= 12; i++)
            keys.add("F" + i);
        for (String key : NAMED_KEYS)
            keys.add(key);

        _modifierCb = new JComboBox<String>(MODIFIERS);
        _keyCb = new JComboBox<String>(keys.toArray(new String[0]));

        _modifierCb.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED)
                update();
        });
        _keyCb.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED)
                update();
        });

        final JLabel modifierLabel = new JLabel(UiResource.MODIFIER_LABEL.getValue());
        modifierLabel.setFont(UiStyleSwing.LABEL_FONT);

        final JLabel keyLabel = new JLabel(UiResource.KEY_LABEL.getValue());
        keyLabel.setFont(UiStyleSwing.LABEL_FONT);

        add(modifierLabel);
        add(_modifierCb);
        add(keyLabel);
        add(_keyCb);
    }

    /**
     * Returns the key stroke text, null without a key.
     *
     * @return key stroke text
     */
    public String getValue() {
        return _value;
    }

    /**
     * Shows the key stroke text; modifiers and key are matched ignoring case.
     *
     * @param value key stroke text, null or empty for none
     */
    public void setValue(final String value) {
        final String[] words = value != null && !value.trim().isEmpty()
                ? value.trim().split("[\\s+]+") : new String[0];

        final StringBuilder modifier = new StringBuilder();
        for (int i = 0; i < words.length - 1; i++)
            modifier.append(modifier.length() > 0 ? " " : "").append(words[i]);

        _modifierCb.setSelectedItem(find(MODIFIERS, modifier.toString()));
        String key = words.length > 0 ? words[words.length - 1].toUpperCase(Locale.ROOT) : "";
        if (key.startsWith("VK_"))
            key = key.substring(3);

        _keyCb.setSelectedItem(key);

        // a key the list does not offer clears the key
        if (!key.equals(_keyCb.getSelectedItem()))
            _keyCb.setSelectedItem("");

        update();
    }

    /**
     * Returns the entry equal to the modifier text ignoring case and the order of the words.
     */
    private static String find(final String[] modifiers, final String text) {
        final List<String> words = List.of(text.toLowerCase(Locale.ROOT).split(" "));

        for (String modifier : modifiers) {
            final List<String> candidate = List.of(modifier.toLowerCase(Locale.ROOT).split(" "));

            if (candidate.size() == words.size() && candidate.containsAll(words))
                return modifier;
        }

        return "";
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        _modifierCb.setEnabled(enabled);
        _keyCb.setEnabled(enabled);
    }

    private void update() {
        final String key = (String) _keyCb.getSelectedItem();
        final String modifier = (String) _modifierCb.getSelectedItem();

        final String value = key == null || key.isEmpty() ? null
                : (modifier == null || modifier.isEmpty() ? key : modifier + " " + key);

        final String oldValue = _value;
        _value = value;

        firePropertyChange("value", oldValue, value);
    }
}
