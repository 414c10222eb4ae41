package com.solnolix.exception;

import com.solnolix.config.SystemConfig;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.awt.GraphicsEnvironment;

/**
 * Handles exceptions the same way everywhere: they are logged, and on the desktop the user is
 * also shown the message.
 */
public class DefaultExceptionHandler {
    /** Message type of an error in DefaultOptionsHandler (as JOptionPane.ERROR_MESSAGE). */
    private static final int ERROR_MESSAGE = 0;

    private static final DefaultExceptionHandler INSTANCE = new DefaultExceptionHandler();

    protected DefaultExceptionHandler() {
    }

    /**
     * @return the handler.
     */
    public static DefaultExceptionHandler instance() {
        return INSTANCE;
    }

    /**
     * Logs the exception and, on the desktop, shows the message and the cause to the user.
     *
     * @param level log level: 0 debug, 1 info, 2 warning, 3 error, 4 fatal
     * @param owner the object (or class) the exception happened in
     * @param msg   what failed
     * @param ex    the exception, may be null
     */
    public void handleException(final int level, final Object owner, final String msg, final Throwable ex) {
        logException(level, owner, msg, ex);

        if (GraphicsEnvironment.isHeadless() || !SystemConfig.instance().isClient())
            return;

        String text = Utils.makeString(msg);
        final String cause = ex != null ? Utils.makeString(ex.getMessage()) : "";

        if (!Utils.isNothing(cause) && !cause.equals(text))
            text = Utils.isNothing(text) ? cause : text + "\n" + cause;

        DefaultOptionsHandler.instance().handleOptions(null, text, ERROR_MESSAGE, null);
    }

    /**
     * Only logs the exception.
     *
     * @param level log level: 0 debug, 1 info, 2 warning, 3 error, 4 fatal
     * @param owner the object (or class) the exception happened in
     * @param msg   what failed
     * @param ex    the exception, may be null
     */
    public void logException(final int level, final Object owner, final String msg, final Throwable ex) {
        Logger.log(level, owner, msg, ex);
    }
}
