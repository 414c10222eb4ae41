/*
 * Implemented by services whose annotated calls are logged; getLogNode turns one call's method
 * name, result, arguments and thrown exception into a LogNode.
 */
package com.solnolix.service;

import java.io.Serializable;

public interface Loggable extends Serializable {
    public String getPropertyName();

    public boolean isLogByDefault();

    public LogNode getLogNode(final String methodName,
                              final Object ret,
                              final Object[] args,
                              final Throwable exception);
}
