/*
 * Starts the desktop IDE through its launcher's main method, then on the Swing event thread picks
 * the showing frame whose title matches the configured title. It checks that this frame holds a
 * shown JTree named "nodes" and a button whose tooltip is "About". Two recursive depth-first walks
 * over the container hierarchy do these lookups: one matches by component name, the other by
 * button tooltip.
 */
package com.solnolix.ide;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.view.swing.IdeLauncher;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop IDE starts the way its users start it and shows its main window.
 */
class IdeStartTest {

    @Test
    void startShowsMainWindowWithNodeTreeAndFreeCommands() throws Exception {
        IdeLauncher.main(new String[0]);

        // A one-element array lets the lambda run by invokeAndWait hand the frame back, because a
        // lambda captures only effectively final locals; if several frames match, the last one in
        // getFrames order is kept.
        final Frame[] frame = new Frame[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().equals(IdeConfig.instance().getTitle()))
                    frame[0] = f;
        });
        assertNotNull(frame[0], "main window");

        final Component tree = find(frame[0], "nodes");
        assertTrue(tree instanceof JTree && tree.isShowing(), "node tree shown");
        // the About command needs no licence, so it is on the toolbar
        assertTrue(hasButton(frame[0], "About"), "About command on the toolbar");
    }

    /**
     * Returns the first component, depth first, whose name equals the given one, or null; the name
     * is the receiver of equals, so unnamed components never match.
     */
    private static Component find(final Container parent, final String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName()))
                return c;
            if (c instanceof Container) {
                final Component found = find((Container) c, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Same walk as find, but true as soon as any AbstractButton at any depth has exactly this
     * tooltip text.
     */
    private static boolean hasButton(final Container parent, final String tooltip) {
        for (Component c : parent.getComponents()) {
            if (c instanceof AbstractButton && tooltip.equals(((AbstractButton) c).getToolTipText()))
                return true;
            if (c instanceof Container && hasButton((Container) c, tooltip))
                return true;
        }
        return false;
    }
}
