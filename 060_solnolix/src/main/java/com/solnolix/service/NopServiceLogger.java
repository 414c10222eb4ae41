/*
 * ServiceLogger used when no real logger can be obtained. It discards every call, so annotated
 * service methods run with no logging side effect.
 */
package com.solnolix.service;

import java.util.Date;

public class NopServiceLogger implements ServiceLogger {
    @Override
    public void handleLogging(final Loggable service,
                              final String methodName,
                              final Object ret,
                              final Object[] args,
                              final Throwable exception,
                              final Date start,
                              final Date end) {
    }
}
