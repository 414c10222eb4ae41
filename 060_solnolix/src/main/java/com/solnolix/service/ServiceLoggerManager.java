/*
 * Lazily created single instance that forwards handleLogging to a ServiceLogger resolved from
 * ObjectFactory in its constructor. If that lookup throws a RuntimeException, it falls back to
 * NopServiceLogger and logs the error, so handleLogging always has a target.
 */
package com.solnolix.service;

import com.solnolix.resource.Resource;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.util.Date;

public class ServiceLoggerManager
                          implements
                          ServiceLogger {

    /**
     * volatile is needed for the double-checked locking in instance() to publish a fully built
     * object.
     */
    private static volatile ServiceLoggerManager _instance = null;

    private ServiceLogger                        _serviceLogger;

    public static ServiceLoggerManager instance() {
        if (_instance == null) {
            synchronized (ServiceLoggerManager.class) {
                if (_instance == null) {
                    _instance = new ServiceLoggerManager();
                }
            }
        }

        return _instance;
    }

    private ServiceLoggerManager() {
        initLogger();
    }

    @Override
    public void handleLogging(final Loggable service,
                              final String methodName,
                              final Object ret,
                              final Object[] args,
                              final Throwable exception,
                              final Date start,
                              final Date end) {
        _serviceLogger.handleLogging(service, methodName, ret, args, exception, start, end);
    }

    private void initLogger() {
        try {
            // The interface name is the lookup key, and NopServiceLogger's class name is the
            // second argument.
            _serviceLogger = (ServiceLogger) ObjectFactory.instance().get(ServiceLogger.class.getName(), NopServiceLogger.class.getName(), false);
        } catch (RuntimeException ex) {
            _serviceLogger = new NopServiceLogger();

            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }
    }
}
