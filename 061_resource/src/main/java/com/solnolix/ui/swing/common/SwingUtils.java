package com.solnolix.ui.swing.common;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Locale;

import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Small Swing helpers.
 */
public final class SwingUtils {

    private SwingUtils() {
    }

    /**
     * Adds key bindings to a component. A {@link ComponentInputMap} for the component binds while
     * its window has the focus; any other input map binds while the focus is inside the
     * component. Existing bindings of the component stay unless a key is bound again.
     *
     * @param component component that gets the bindings.
     * @param actionMap binding name to action.
     * @param inputMap  key stroke to binding name.
     */
    public static void addKeyBinding(final JComponent component, final ActionMap actionMap,
                                     final InputMap inputMap) {
        if (actionMap != null && actionMap.keys() != null) {
            for (final Object key : actionMap.keys())
                component.getActionMap().put(key, actionMap.get(key));
        }

        if (inputMap != null && inputMap.keys() != null) {
            final int condition = inputMap instanceof ComponentInputMap
                    && ((ComponentInputMap) inputMap).getComponent() == component
                    ? JComponent.WHEN_IN_FOCUSED_WINDOW : JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;

            for (final KeyStroke keyStroke : inputMap.keys())
                component.getInputMap(condition).put(keyStroke, inputMap.get(keyStroke));
        }
    }

    /**
     * Reads a look and feel default as text.
     *
     * @param key          UIManager key.
     * @param defaultValue value when the look and feel has none.
     * @return the value.
     */
    public static String getLafPropValue(final String key, final String defaultValue) {
        final Object value = UIManager.get(key);

        return value != null ? value.toString() : defaultValue;
    }

    /**
     * @return true when the Quaqua look and feel is in use.
     */
    public static boolean isQuaQuaLaf() {
        return UIManager.getLookAndFeel() != null
                && UIManager.getLookAndFeel().getClass().getName().toLowerCase(Locale.ROOT).contains("quaqua");
    }

    /**
     * Moves the focus to a component: at once when it is showing, else as soon as it is shown (for
     * example when its dialog opens).
     *
     * @param component component to focus.
     */
    public static void requestFocus(final Component component) {
        if (component == null)
            return;

        if (component.isShowing()) {
            SwingUtilities.invokeLater(component::requestFocusInWindow);
            return;
        }

        component.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(final HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && component.isShowing()) {
                    component.removeHierarchyListener(this);
                    SwingUtilities.invokeLater(component::requestFocusInWindow);
                }
            }
        });
    }

    /**
     * Lays out and repaints a window after its content has been replaced.
     *
     * @param window the window.
     */
    public static void updateFrame(final Window window) {
        window.invalidate();
        window.validate();
        window.repaint();
    }
}
