package com.solnolix.ide;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.view.swing.IdeFrame;
import com.solnolix.ide.view.swing.IdeLauncher;
import com.solnolix.storage.StorageManager;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Drives the running desktop IDE the way a user does: components are found by name, values typed
 * in, commands clicked and the IDE's modal questions answered.
 */
public final class IdeWindow {
    /** The started main window. */
    public final IdeFrame frame;

    private final String _oldIdeConfig;

    private IdeWindow(final IdeFrame frame, final String oldIdeConfig) {
        this.frame = frame;
        _oldIdeConfig = oldIdeConfig;
    }

    /**
     * Starts the IDE on its own node tree file, written from the XML given (none: an empty tree).
     */
    public static IdeWindow start(final String ideConfigFile, final String xml) throws Exception {
        final File file = new File(System.getProperty("app.home"), "config/" + ideConfigFile);
        Files.deleteIfExists(file.toPath());
        if (xml != null) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), xml);
        }
        final String old = System.setProperty("ide.config", ideConfigFile);
        final List<Frame> before = Arrays.asList(Frame.getFrames());
        IdeLauncher.main(new String[0]);
        for (Frame f : Frame.getFrames())
            if (f instanceof IdeFrame && !before.contains(f))
                return new IdeWindow((IdeFrame) f, old);
        throw new IllegalStateException("no main window");
    }

    /** Closes the window (without ending the JVM) and restores the node tree file setting. */
    public void close() throws Exception {
        edt(frame::dispose);
        if (_oldIdeConfig == null)
            System.clearProperty("ide.config");
        else
            System.setProperty("ide.config", _oldIdeConfig);
    }

    public static IdeModel model() {
        return (IdeModel) StorageManager.instance().getProperty(IdeModel.class.getName());
    }

    /** The node selected in the IDE. */
    public IdeNode current() {
        return model().getRootNode().getCurrentNode();
    }

    /**
     * Runs on the event thread and waits. A message the IDE shows meanwhile (an error, say) is
     * closed and fails the test.
     */
    public static void edt(final Runnable action) throws Exception {
        edt(() -> {
            action.run();
            return null;
        });
    }

    public static <T> T edt(final Callable<T> action) throws Exception {
        final List<String> shown = new CopyOnWriteArrayList<>();
        final AWTEventListener closer = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog) {
                final JOptionPane pane = find((JDialog) event.getSource(), JOptionPane.class);
                if (pane != null) {
                    shown.add(String.valueOf(pane.getMessage()));
                    pane.setValue(JOptionPane.CLOSED_OPTION);
                }
            }
        };
        final List<T> result = new ArrayList<>();
        Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(action.call());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
        }
        if (!shown.isEmpty())
            throw new AssertionError("The IDE said: " + shown);
        return result.get(0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(final Container parent, final String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName()))
                return (T) c;
            if (c instanceof Container) {
                final Component found = find((Container) c, name);
                if (found != null)
                    return (T) found;
            }
        }
        return null;
    }

    public <T extends Component> T find(final String name) {
        return find(frame, name);
    }

    public boolean enabled(final String name) throws Exception {
        return edt(() -> find(name).isEnabled());
    }

    public void click(final String name) throws Exception {
        edt(() -> ((AbstractButton) find(name)).doClick());
    }

    /** Types the text into the field and leaves it, as a user does before the next command. */
    public static void type(final JTextComponent field, final String text) {
        field.setText(text);
        field.dispatchEvent(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    }

    public void type(final String name, final String text) throws Exception {
        edt(() -> type((JTextComponent) find(name), text));
    }

    /** Selects the tree row showing the node. */
    public void select(final IdeNode node) throws Exception {
        edt(() -> frame.selectNode(node));
    }

    /** Names of the nodes the tree shows, top down. */
    public List<String> rows() throws Exception {
        return edt(() -> {
            final JTree tree = find("nodes");
            final List<String> rows = new ArrayList<>();
            for (int i = 0; i < tree.getRowCount(); i++)
                rows.add(((IdeNode) ((javax.swing.tree.DefaultMutableTreeNode) tree.getPathForRow(i)
                        .getLastPathComponent()).getUserObject()).getName());
            return rows;
        });
    }

    /**
     * Runs the action later on the event thread, answers the modal option dialog it opens with the
     * option as soon as the dialog opens, and returns the dialog's message.
     */
    public static String answer(final Runnable action, final int option) throws Exception {
        final CompletableFuture<String> message = new CompletableFuture<>();
        final AWTEventListener listener = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog) {
                final JOptionPane pane = find((JDialog) event.getSource(), JOptionPane.class);
                if (pane != null) {
                    message.complete(String.valueOf(pane.getMessage()));
                    pane.setValue(option);
                }
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        try {
            SwingUtilities.invokeLater(action);
            final String text = message.get(10, TimeUnit.SECONDS);
            edt(() -> { });
            return text;
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
    }

    /** The first component of the type, depth first. */
    public static <T> T find(final Container parent, final Class<T> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                final T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Waits for a modal dialog of the given type the action opens. */
    public static <T extends Window> T dialog(final Runnable action, final Class<T> type) throws Exception {
        SwingUtilities.invokeLater(action);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
        }
        throw new IllegalStateException("no " + type.getSimpleName());
    }
}
