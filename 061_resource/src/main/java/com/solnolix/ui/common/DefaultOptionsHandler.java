package com.solnolix.ui.common;

import com.solnolix.config.SystemConfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows messages, questions and input prompts in option dialogs. The type is a JOptionPane
 * message type (0 error, 1 information, 2 warning, 3 question, -1 plain) or {@link #INPUT}. The
 * answer goes to the feedback listener as the action command: "OK" or "CANCEL" for messages and
 * input prompts, "YES", "NO" or "CANCEL" (dialog closed) for questions.
 */
public class DefaultOptionsHandler {

    /**
     * Type of an input prompt: the message above an input component, with OK and Cancel.
     */
    public static final int INPUT = 10;

    private static final DefaultOptionsHandler INSTANCE = new DefaultOptionsHandler();

    /**
     * @return the shared handler.
     */
    public static DefaultOptionsHandler instance() {
        return INSTANCE;
    }

    /**
     * Shows a message or question.
     *
     * @param parent   component the dialog belongs to; anything else means the active window.
     * @param message  text or component to show.
     * @param type     JOptionPane message type, or {@link #INPUT}.
     * @param feedback gets the answer, may be null.
     */
    public void handleOptions(final Object parent, final Object message, final int type,
                              final ActionListener feedback) {
        handleOptions(parent, message, type, null, feedback);
    }

    /**
     * Shows a message, question or input prompt. The dialog is modal; off the event thread it is
     * shown later on that thread.
     *
     * @param parent   component the dialog belongs to; anything else means the active window.
     * @param message  text or component to show.
     * @param type     JOptionPane message type, or {@link #INPUT}.
     * @param input    input component of an input prompt; it gets the focus.
     * @param feedback gets the answer, may be null.
     */
    public void handleOptions(final Object parent, final Object message, final int type,
                              final JComponent input, final ActionListener feedback) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> handleOptions(parent, message, type, input, feedback));
            return;
        }

        final Component owner = parent instanceof Component ? (Component) parent
                : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        final String title = SystemConfig.instance().getTitle("Data Explorer");
        final String command;

        if (type == INPUT) {
            final JPanel panel = new JPanel(new BorderLayout(0, 5));

            if (message != null)
                panel.add(message instanceof Component ? (Component) message : new JLabel(message.toString()),
                        BorderLayout.NORTH);

            if (input != null)
                panel.add(input, BorderLayout.CENTER);

            command = isAnswer(show(owner, panel, title, JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION, input), JOptionPane.OK_OPTION) ? "OK" : "CANCEL";
        } else if (type == JOptionPane.QUESTION_MESSAGE) {
            final Object answer = show(owner, message, title, type, JOptionPane.YES_NO_OPTION, null);

            command = isAnswer(answer, JOptionPane.YES_OPTION) ? "YES"
                    : isAnswer(answer, JOptionPane.NO_OPTION) ? "NO" : "CANCEL";
        } else {
            final int messageType = type == JOptionPane.ERROR_MESSAGE || type == JOptionPane.WARNING_MESSAGE
                    || type == JOptionPane.PLAIN_MESSAGE ? type : JOptionPane.INFORMATION_MESSAGE;

            show(owner, message, title, messageType, JOptionPane.DEFAULT_OPTION, null);
            command = "OK";
        }

        if (feedback != null)
            feedback.actionPerformed(new ActionEvent(parent != null ? parent : this,
                    ActionEvent.ACTION_PERFORMED, command));
    }

    private static boolean isAnswer(final Object answer, final int option) {
        return answer instanceof Integer && (Integer) answer == option;
    }

    private static Object show(final Component owner, final Object message, final String title,
                               final int messageType, final int optionType, final JComponent focus) {
        final JOptionPane pane = new JOptionPane(message, messageType, optionType);
        final JDialog dialog = pane.createDialog(owner, title);

        // Added after the pane's own listener, which focuses the default button, so this one wins.
        if (focus != null)
            dialog.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(final WindowEvent e) {
                    focus.requestFocusInWindow();
                }
            });

        dialog.setVisible(true);
        dialog.dispose();

        return pane.getValue();
    }
}
