package com.solnolix.util.log;

import java.util.logging.Level;

/**
 * Writes log records through java.util.logging. The logger is named after the owner's class, so
 * the usual logging configuration (logging.properties) selects what is written where.
 * <p>
 * Levels: 0 debug, 1 info, 2 warning, 3 error, 4 fatal.
 */
public final class Logger {
    private static final Level[] LEVELS = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE, Level.SEVERE};

    private Logger() {
    }

    /**
     * Logs a message.
     *
     * @param level 0 debug, 1 info, 2 warning, 3 error, 4 fatal
     * @param owner a Class or an object whose class names the logger; null for the root logger
     * @param msg   the message
     */
    public static void log(final int level, final Object owner, final String msg) {
        log(level, owner, msg, null);
    }

    /**
     * Logs a message with the exception that caused it.
     *
     * @param level 0 debug, 1 info, 2 warning, 3 error, 4 fatal
     * @param owner a Class or an object whose class names the logger; null for the root logger
     * @param msg   the message
     * @param ex    the exception, may be null
     */
    public static void log(final int level, final Object owner, final String msg, final Throwable ex) {
        final Level theLevel = LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))];
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(getName(owner));

        if (!logger.isLoggable(theLevel))
            return;

        final String text = msg != null ? msg : ex != null ? String.valueOf(ex.getMessage()) : "";

        if (ex != null)
            logger.log(theLevel, (level >= 4 ? "FATAL: " : "") + text, ex);
        else
            logger.log(theLevel, (level >= 4 ? "FATAL: " : "") + text);
    }

    private static String getName(final Object owner) {
        if (owner == null)
            return "";

        final Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass();

        return cls.getName();
    }
}
