package com.solnolix.ui.common;

import java.util.Locale;

import javax.swing.KeyStroke;

/**
 * Converts key strokes written in settings, such as "Shift F7", "Ctrl N" or "Meta S", to
 * {@link KeyStroke}s.
 */
public class KeyStrokeModel {

    /**
     * Parses a key stroke. Words are separated by blanks or '+'; the last word is the key (a
     * KeyEvent VK_ name without the prefix, for example "F7", "N", "ENTER"), the words before it
     * are modifiers: Ctrl (Control), Shift, Alt, Meta (Cmd), AltGraph, case ignored.
     *
     * @param value key stroke text.
     * @return the key stroke, or null when the text is empty or not understood.
     */
    public KeyStroke str2KeyStroke(final String value) {
        if (value == null || value.trim().length() == 0)
            return null;

        final String[] words = value.trim().split("[\\s+]+");
        final StringBuilder awt = new StringBuilder();

        for (int i = 0; i < words.length - 1; i++) {
            final String modifier = words[i].toLowerCase(Locale.ROOT);

            switch (modifier) {
                case "ctrl":
                case "control":
                    awt.append("ctrl ");
                    break;
                case "shift":
                case "alt":
                case "meta":
                    awt.append(modifier).append(' ');
                    break;
                case "cmd":
                case "command":
                    awt.append("meta ");
                    break;
                case "altgraph":
                    awt.append("altGraph ");
                    break;
                default:
                    return null;
            }
        }

        String key = words[words.length - 1].toUpperCase(Locale.ROOT);
        if (key.startsWith("VK_"))
            key = key.substring(3);

        return KeyStroke.getKeyStroke(awt.append(key).toString());
    }
}
