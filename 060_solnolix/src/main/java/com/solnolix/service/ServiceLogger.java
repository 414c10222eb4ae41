/*
 * Receives one finished service call: the service, method name, return value, arguments, any
 * exception, and the start and end times.
 */
package com.solnolix.service;

import java.io.Serializable;
import java.util.Date;

public interface ServiceLogger extends Serializable {
    public void handleLogging(final Loggable service,
                              final String methodName,
                              final Object ret,
                              final Object[] args,
                              final Throwable exception,
                              final Date start,
                              final Date end);
}
