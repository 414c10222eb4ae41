package com.solnolix.ide.node.etl;

import com.solnolix.ide.plugin.PluginTestSupport;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Swing driving shared by the tests of the ETL screens (scenario editor, "Migrate Data", "Run ETL
 * Scenarios"): steps run on the event thread, and a message box a step opens fails the test
 * instead of blocking it.
 */
public final class EtlUi {
    private EtlUi() {
    }

    /** A step of the user, run on the event thread. */
    public interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step on the event thread and waits for it; a message box shown meanwhile is closed
     * and fails the test with its text.
     */
    public static void edt(final Step step) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failed = new Exception[1];
        SwingUtilities.invokeLater(() -> {
            try {
                step.run();
            } catch (Exception ex) {
                failed[0] = ex;
            } finally {
                done.countDown();
            }
        });
        String message = null;
        for (int i = 0; i < 1200 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
            for (Window w : Window.getWindows()) {
                final Component pane = w instanceof JDialog && w.isShowing() ? find(w, c -> c instanceof JOptionPane) : null;
                if (pane != null) {
                    message = String.valueOf(((JOptionPane) pane).getMessage());
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
        }
        if (failed[0] != null)
            throw failed[0];
        if (message != null || done.getCount() > 0)
            throw new AssertionError(message != null ? "message shown: " + message : "step did not end");
    }

    /** Waits for a showing window of the type (a modal dialog a step opened later). */
    public static <W extends Window> W window(final Class<W> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static Predicate<Component> named(final String name) {
        return c -> name.equals(c.getName());
    }

    public static Component find(final Container parent, final Predicate<Component> test) {
        return PluginTestSupport.find(parent, test);
    }
}
