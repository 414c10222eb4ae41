package com.solnolix.ide.node.alias;

import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.view.swing.IdeFrame;
import com.solnolix.ide.view.swing.IdeLauncher;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Drives a started desktop IDE for the connection tests: its own node tree file, a connection put
 * in the tree, components found by name or type, and a watch that answers the message dialogs the
 * IDE shows (their texts are kept), so an error shows in the test instead of blocking it.
 */
public final class ConnectionFixture implements AutoCloseable {
    /** Texts of the message dialogs answered since the start. */
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    private static Thread _watch;

    private static volatile boolean _watching;

    /** The started main window. */
    public final IdeFrame frame;

    private ConnectionFixture(final IdeFrame frame) {
        this.frame = frame;
    }

    /** Starts the IDE on the node tree file (property ide.config, restored by close). */
    public static ConnectionFixture start(final String nodeTreeFile) throws Exception {
        System.setProperty("ide.config", nodeTreeFile);
        final List<Frame> before = Arrays.asList(Frame.getFrames());
        IdeLauncher.main(new String[0]);
        watchDialogs();
        for (Frame f : Frame.getFrames())
            if (f instanceof IdeFrame && !before.contains(f))
                return new ConnectionFixture((IdeFrame) f);
        throw new IllegalStateException("no main window");
    }

    /** Closes the window and stops answering dialogs. */
    @Override
    public void close() throws Exception {
        _watching = false;
        edt(() -> {
            frame.dispose();
            return null;
        });
        System.clearProperty("ide.config");
    }

    /**
     * Adds a connections node holding one connection (not saved; a new one when the name is null)
     * to the tree. The connections node type is licensed, so the test puts it in place rather than
     * the unit.
     */
    public AliasNode addConnection(final String name, final String jdbc, final String url, final String user)
            throws Exception {
        return edt(() -> {
            final AliasesNode aliases = new AliasesNode();
            final AliasNode alias = new AliasNode();
            model().getRootNode().addChild(aliases);
            aliases.addChild(alias);
            if (name != null) {
                alias.setName(name);
                alias.setJdbcDriver(jdbc);
                alias.setUrl(url);
                alias.setUserId(user);
            }
            return alias;
        });
    }

    /** Selects the node in the tree, which opens its editor tab; returns the editor. */
    public Container open(final IdeNode node) throws Exception {
        run(() -> frame.selectNode(node));
        settle();
        return edt(() -> (Container) find(frame, c -> c instanceof IdePanel && c.isShowing()));
    }

    /** Selects the node and expands it in the tree, as a user does; returns its children. */
    public List<IdeNode> expand(final IdeNode node) throws Exception {
        run(() -> {
            frame.selectNode(node);
            final JTree tree = find(frame, "nodes");
            tree.expandPath(tree.getSelectionPath());
        });
        settle();
        return edt(node::getChildren);
    }

    /** Expands the node (see expand) and returns its child with the name. */
    public IdeNode expand(final IdeNode node, final String childName) throws Exception {
        final List<IdeNode> children = expand(node);
        for (IdeNode child : children != null ? children : List.<IdeNode>of())
            if (child.getName().equals(childName))
                return child;
        throw new AssertionError(childName + " not under " + node.getName() + ": " + node.getError());
    }

    /**
     * Opens the app for the current node, as its command does, and returns its panel. A licensed
     * app is not offered by the IDE without the licence, so the test hands the app itself.
     */
    public Container openApp(final App app) throws Exception {
        run(() -> ide().selectApp(app, controller(), null, null));
        settle();
        return edt(() -> (Container) find(frame, c -> c instanceof IdePanel && c.isShowing()
                && c.getClass().getName().equals(ObjectFactory.instance().getMapping(app.getClassName()))));
    }

    public static IdeModel model() {
        return (IdeModel) StorageManager.instance().getProperty(IdeModel.class.getName());
    }

    /** The controller of the IDE's main view. */
    public static Controller controller() {
        return (Controller) StorageManager.instance().getProperty(Controller.class.getName());
    }

    /** The IDE's controller adapter. */
    public static IdeControllerAdapter ide() {
        for (ControllerAdapter adapter : controller().getMasterView().getControllerAdapters())
            if (adapter instanceof IdeControllerAdapter)
                return (IdeControllerAdapter) adapter;
        return null;
    }

    /** Runs the call on the event thread and returns its result. */
    public static <T> T edt(final Callable<T> call) throws Exception {
        final Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable ex) {
                result[1] = ex;
            }
        });
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        if (result[1] != null)
            throw new AssertionError(result[1]);
        @SuppressWarnings("unchecked") final T t = (T) result[0];
        return t;
    }

    /** Runs the code on the event thread. */
    public static void run(final Runnable code) throws Exception {
        edt(() -> {
            code.run();
            return null;
        });
    }

    /** Waits until the event thread has handled what was queued before. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++)
            edt(() -> null);
    }

    /** Types the text into the field and leaves it, as a user does. */
    public static void type(final Component field, final String text) {
        ((JTextComponent) field).setText(text);
        for (FocusListener listener : field.getFocusListeners())
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    }

    /** The component with the name under the parent, or null. */
    public static <C extends Component> C find(final Container parent, final String name) {
        return find(parent, (Predicate<Component>) c -> name.equals(c.getName()));
    }

    /** The first showing component of the type under the parent, or null. */
    public static <C extends Component> C find(final Container parent, final Class<C> type) {
        return type.cast(find(parent, (Predicate<Component>) c -> type.isInstance(c) && c.isShowing()));
    }

    /** The first component under the parent that matches, or null. */
    @SuppressWarnings("unchecked")
    public static <C extends Component> C find(final Container parent, final Predicate<Component> match) {
        for (Component c : parent.getComponents()) {
            if (match.test(c))
                return (C) c;
            if (c instanceof Container) {
                final Component found = find((Container) c, match);
                if (found != null)
                    return (C) found;
            }
        }
        return null;
    }

    /** Runs the code later on the event thread (it opens a modal window) and returns that window. */
    public static <W extends Window> W dialog(final Runnable code, final Class<W> type) throws Exception {
        return IdeWindow.dialog(code, type);
    }

    private static synchronized void watchDialogs() {
        MESSAGES.clear();
        _watching = true;
        if (_watch != null)
            return;
        _watch = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    SwingUtilities.invokeLater(() -> {
                        for (Window w : Window.getWindows()) {
                            final Component pane = _watching && w instanceof JDialog && w.isShowing()
                                    ? find(((JDialog) w).getContentPane(), c -> c instanceof JOptionPane) : null;
                            if (pane != null) {
                                MESSAGES.add(String.valueOf(((JOptionPane) pane).getMessage()));
                                w.dispose();
                            }
                        }
                    });
                }
            } catch (InterruptedException ex) {
                // the JVM ends
            }
        }, "message dialog watch");
        _watch.setDaemon(true);
        _watch.start();
    }
}
