package com.solnolix.util.concurrent;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A piece of work that may run in the background: execute does the work, then exactly one of
 * done (success), onException (failure) or canceled (the user cancelled) runs.
 */
public abstract class ConcurrentAdapter {

    /**
     * Does the work. With progress shown it runs on a background thread, so it must not touch
     * Swing components.
     */
    public abstract void execute() throws Exception;

    /**
     * Runs after execute has ended normally (on the calling thread).
     */
    public abstract void done();

    /**
     * Runs when the user cancelled the work.
     */
    public abstract void canceled();

    /**
     * Runs when execute has thrown. Logs the exception by default.
     */
    public void onException(final Throwable ex) {
        com.solnolix.util.log.Logger.log(3, this, ex.getMessage(), ex);
    }

    /**
     * Runs the work and returns only after done, onException or canceled has run.
     * <p>
     * When the feature asks for progress and this is called on the Swing event thread, execute
     * runs on a background thread while a modal dialog shows the message and a cancel button;
     * the event thread keeps painting. Otherwise execute runs on the calling thread.
     */
    public void executeAndWait(final ConcurrentFeature feature) {
        if (feature == null || !feature.isShowProgress() || GraphicsEnvironment.isHeadless()
                || !SwingUtilities.isEventDispatchThread()) {
            try {
                execute();
            } catch (Throwable ex) {
                onException(ex);
                return;
            }

            done();
            return;
        }

        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final JDialog dialog = createDialog(feature.getMessage());

        final Thread worker = new Thread(() -> {
            try {
                execute();
            } catch (Throwable ex) {
                error.set(ex);
            } finally {
                SwingUtilities.invokeLater(dialog::dispose);
            }
        }, "ConcurrentAdapter");

        final JButton cancel = new JButton(ConcurrentResource.CANCEL_LABEL.getValue());
        cancel.addActionListener(e -> {
            cancelled.set(true);
            worker.interrupt();
            dialog.dispose();
        });
        dialog.getContentPane().add(cancel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setSize(Math.max(dialog.getWidth(), 320), dialog.getHeight());
        dialog.setLocationRelativeTo(dialog.getOwner());

        worker.setDaemon(true);
        worker.start();

        // Modal: blocks here, while still dispatching events, until the dialog is disposed.
        dialog.setVisible(true);

        if (cancelled.get())
            canceled();
        else if (error.get() != null)
            onException(error.get());
        else
            done();
    }

    private static JDialog createDialog(final String message) {
        final Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        final JDialog dialog = new JDialog(owner, ConcurrentResource.PROGRESS_TITLE.getValue(),
                JDialog.DEFAULT_MODALITY_TYPE);
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        final JProgressBar bar = new JProgressBar();

        bar.setIndeterminate(true);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message != null ? message : ""), BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);

        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(panel, BorderLayout.CENTER);

        return dialog;
    }
}
