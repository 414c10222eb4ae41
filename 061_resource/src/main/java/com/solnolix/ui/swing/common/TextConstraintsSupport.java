/*
 * Enforces text constraints on Swing text components in two steps. apply installs a
 * length-limiting document filter and a repaint listener, and paintState draws the red mark; the
 * owning field calls paintState after its own painting. apply may run again when constraints
 * change: it replaces the filter each time but adds the listener only once. Documents that are not
 * an AbstractDocument get no length limit.
 */
package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.TextConstraints;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Applies {@link TextConstraints} to a text component: the maximum length limits typing and
 * pasting, and a text that breaks the minimum length or is empty where a value is required gets a
 * red line below it.
 */
final class TextConstraintsSupport {

    /**
     * Client property key that marks a field whose document already has the repaint listener.
     */
    private static final String REPAINT_LISTENER = TextConstraintsSupport.class.getName();

    private TextConstraintsSupport() {
    }

    /**
     * Null constraints or a maximum length of zero or less set a null filter, which removes any
     * earlier limit.
     */
    static void apply(final JTextComponent field, final TextConstraints constraints) {
        if (field.getDocument() instanceof AbstractDocument)
            ((AbstractDocument) field.getDocument()).setDocumentFilter(
                    constraints != null && constraints.getMaxLength() > 0
                            ? new MaxLengthFilter(constraints.getMaxLength()) : null);

        // The whole field is repainted on each change, so the red line follows the text.
        if (field.getClientProperty(REPAINT_LISTENER) == null) {
            final DocumentListener listener = new DocumentListener() {
                @Override
                public void insertUpdate(final DocumentEvent e) {
                    field.repaint();
                }

                @Override
                public void removeUpdate(final DocumentEvent e) {
                    field.repaint();
                }

                @Override
                public void changedUpdate(final DocumentEvent e) {
                }
            };

            field.getDocument().addDocumentListener(listener);
            // Storing the listener stops a later apply, such as one from setConstraints, from
            // adding a second listener.
            field.putClientProperty(REPAINT_LISTENER, listener);
        }

        // Repaints now so the mark reflects the new constraints before any edit.
        field.repaint();
    }

    static void paintState(final Graphics g, final JTextComponent field, final TextConstraints constraints) {
        if (constraints == null || !field.isEnabled() || !field.isEditable())
            return;

        final int length = field.getDocument().getLength();
        // An empty text passes only when null is allowed; otherwise a minimum of zero or less
        // means no minimum. With a minimum of 3, "ab" fails.
        final boolean valid = length == 0 ? constraints.isNullAllowed()
                : constraints.getMinLength() <= 0 || length >= constraints.getMinLength();

        if (!valid) {
            g.setColor(Color.RED);
            g.fillRect(2, field.getHeight() - 3, field.getWidth() - 4, 2);
        }
    }

    private static final class MaxLengthFilter extends DocumentFilter {

        private final int _maxLength;

        MaxLengthFilter(final int maxLength) {
            _maxLength = maxLength;
        }

        @Override
        public void insertString(final FilterBypass fb, final int offset, final String text,
                                 final AttributeSet attr) throws BadLocationException {
            // Inserts go through replace with nothing removed, so one length rule covers both
            // paths.
            replace(fb, offset, 0, text, attr);
        }

        @Override
        public void replace(final FilterBypass fb, final int offset, final int length, final String text,
                            final AttributeSet attrs) throws BadLocationException {
            // Room is the maximum minus the length left after removing the replaced span. With max
            // 5, a 4-character text and 1 character replaced by "xyz", room is 2 and "xy" goes in.
            // Negative room inserts nothing but still removes.
            final int room = _maxLength - (fb.getDocument().getLength() - length);
            String value = text;

            if (value != null && value.length() > room)
                value = value.substring(0, Math.max(room, 0));

            fb.replace(offset, length, value, attrs);
        }
    }
}
