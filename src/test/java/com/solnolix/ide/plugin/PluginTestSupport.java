package com.solnolix.ide.plugin;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.etl.sql.connection.AliasConnectionProvider;
import com.solnolix.etl.sql.service.SqlRequest;
import com.solnolix.etl.sql.service.SqlService;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.KeyValue;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * What the plugin tests share: a data set read from H2, the SQL editor the commands act on (its
 * code editor and result grid), and the Swing driving of modal dialogs.
 */
public final class PluginTestSupport {
    private PluginTestSupport() {
    }

    /**
     * @return an alias of an H2 in-memory database, named apart from other tests' ones
     */
    public static Alias h2(final String db) {
        IdeConfig.instance();
        return EtlTestSupport.h2(db, "plugin_" + db);
    }

    /**
     * @return a connection node of that name to the H2 database in memory
     */
    public static AliasNode aliasNode(final String name, final String db) {
        final AliasNode node = new AliasNode();
        node.setName(name);
        node.setUrl("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        node.setJdbcDriver("org.h2.Driver");
        node.setUserId("sa");
        node.setPassword("");
        return node;
    }

    /**
     * @return the last data set of a script run on an H2 database, as the SQL editor gets it; null when
     *     the script returns none
     */
    public static DataSet query(final String db, final String script) throws Exception {
        final Object[] sets = ServiceFactory.getService(SqlService.class).executeScript(new SqlRequest(
                new AliasConnectionProvider(), h2(db), new GenericSqlParser(), new GenericJdbcDriver(), null,
                script, false, true, true, true)).getDataSets().values().toArray();
        return sets.length == 0 ? null : (DataSet) sets[sets.length - 1];
    }

    /**
     * Creates the SQL editor through ObjectFactory, as the IDE does, opens a tab on an H2 database
     * and runs the script there.
     *
     * @return the editor's controller adapter, the host of the editor and grid commands; its grid
     *     shows the script's first result set
     */
    public static SqlEditorControllerAdapter sqlEditor(final String db, final String script) throws Exception {
        IdeConfig.instance();
        return onEdt(() -> {
            final SqlEditor editor = ObjectFactory.instance().get(SqlEditor.class.getName(), true);
            editor.addTab(aliasNode(db, "plugin_" + db));
            editor.setText(script);
            final SqlEditorControllerAdapter host = (SqlEditorControllerAdapter) editor.getControllerAdapter();
            host.executeScript(null, null, SqlEditorControllerAdapter.EXECUTE_SCRIPT_CMD);
            return host;
        });
    }

    /** Runs on the event thread and returns the result. */
    public static <T> T onEdt(final Callable<T> call) throws Exception {
        final AtomicReference<T> ret = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ret.set(call.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null)
            throw error.get();
        return ret.get();
    }

    /** Starts something that shows a modal dialog, later on the event thread. */
    public static void later(final Runnable run) {
        SwingUtilities.invokeLater(run);
    }

    /**
     * Waits up to 20 s for a showing window that passes the test; fails naming any message box shown.
     */
    @SuppressWarnings("unchecked")
    public static <W extends Window> W window(final Class<W> type, final Predicate<W> test) throws Exception {
        for (int i = 0; i < 200; i++) {
            final W found = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (type.isInstance(w) && w.isShowing() && test.test((W) w))
                        return (W) w;
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        fail("no " + type.getSimpleName() + " shown; message boxes: " + onEdt(PluginTestSupport::messages));
        return null;
    }

    /** @return a showing window of the class */
    public static <W extends Window> W window(final Class<W> type) throws Exception {
        return window(type, w -> true);
    }

    /**
     * Waits for a message box, presses the button with the text and returns the message.
     */
    public static String answer(final String button) throws Exception {
        final JDialog box = window(JDialog.class, d -> pane(d) != null);
        return onEdt(() -> {
            final String message = String.valueOf(pane(box).getMessage());
            ((AbstractButton) find(box, c -> c instanceof AbstractButton
                    && button.equals(((AbstractButton) c).getText()))).doClick();
            return message;
        });
    }

    private static String messages() {
        final StringBuilder b = new StringBuilder();
        for (Window w : Window.getWindows())
            if (w.isShowing() && pane(w) != null)
                b.append('[').append(pane(w).getMessage()).append(']');
        return b.toString();
    }

    private static JOptionPane pane(final Window w) {
        return (JOptionPane) find(w, c -> c instanceof JOptionPane);
    }

    /** @return the component of that name, or null */
    @SuppressWarnings("unchecked")
    public static <C extends Component> C find(final Container parent, final String name) {
        return (C) find(parent, c -> name.equals(c.getName()));
    }

    /** @return the first component that passes the test, or null */
    public static Component find(final Container parent, final Predicate<Component> test) {
        for (Component c : parent.getComponents()) {
            if (test.test(c))
                return c;
            if (c instanceof Container) {
                final Component found = find((Container) c, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Sets a named control as a user does: types into a text field, picks the combo box entry with
     * that key or text, ticks or clears a check box.
     */
    public static void set(final Container parent, final String name, final String value) throws Exception {
        onEdt(() -> {
            final Component c = find(parent, name);
            if (c == null)
                fail("no control " + name);
            if (c instanceof JTextComponent)
                ((JTextComponent) c).setText(value);
            else if (c instanceof JComboBox) {
                final JComboBox<?> box = (JComboBox<?>) c;
                for (int i = 0; i < box.getItemCount(); i++) {
                    final Object item = box.getItemAt(i);
                    if (value.equals(String.valueOf(item)) || item instanceof KeyValue
                            && (value.equals(String.valueOf(((KeyValue) item).getKey()))
                            || value.equals(String.valueOf(((KeyValue) item).getValue()))))
                        box.setSelectedIndex(i);
                }
            } else if (((AbstractButton) c).isSelected() != Boolean.parseBoolean(value))
                ((AbstractButton) c).doClick();
            return null;
        });
    }

    /** Presses the named button of a window on the event thread. */
    public static void click(final Container parent, final String name) throws Exception {
        later(() -> ((AbstractButton) find(parent, name)).doClick());
    }
}
