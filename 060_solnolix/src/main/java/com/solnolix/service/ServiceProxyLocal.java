/*
 * Handler that runs calls in-process. It lazily creates one service instance from the configured
 * class and reflects each call onto it. The start and end times of each call are recorded. In a
 * finally block, the call is handed to ServiceLoggerManager when the service is Loggable and the
 * method carries LoggableMethod.
 */
package com.solnolix.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class ServiceProxyLocal extends ServiceProxy {

    private Service _service = null;

    /**
     * Get an instance of the service
     * 
     * @return instance of the service.
     * @throws Exception
     *             if the service cannot be instantiated
     */
    private Service getService() throws Exception {
        if (_service != null) {
            return _service;
        }

        // Needs an accessible no-argument constructor; the instance is cached, so later calls
        // reuse it.
        _service = (Service) getServiceClass().newInstance();

        return _service;
    }

    @Override
    public Object invoke(final Object proxy,
                         final Method method,
                         final Object[] args) throws Throwable {
        Object ret = null;
        Service service = null;
        Throwable exception = null;
        Date start = new Date();
        Date end = null;

        try {
            service = getService();
            ret = method.invoke(getService(), args);
            end = new Date();

            return ret;
        } catch (Throwable ex) {
            end = new Date();

            // Unwraps InvocationTargetException so callers, and the logger, see the service's own
            // exception.
            if (ex instanceof InvocationTargetException && ((InvocationTargetException) ex).getTargetException() != null) {
                exception = ((InvocationTargetException) ex).getTargetException();

                throw exception;
            } else {
                exception = ex;
                throw ex;
            }
        } finally {
            // Runs for success and failure alike; on success, exception stays null and end is set.
            if (service instanceof Loggable && method.isAnnotationPresent(LoggableMethod.class)) {
                ServiceLoggerManager.instance().handleLogging((Loggable) service, method.getName(), ret, args, exception, start, end);
            }
        }

    }
}
