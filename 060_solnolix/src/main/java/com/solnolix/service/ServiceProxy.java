/*
 * Base InvocationHandler that wraps a Service class in a dynamic proxy; subclasses decide in
 * invoke how each call reaches the service. setServiceClass must run before toService.
 */
package com.solnolix.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class ServiceProxy
                         implements
                         InvocationHandler {

    private Class<? extends Service>        _service;

    public Class<? extends Service> getServiceClass() {
        return _service;
    }

    abstract public Object invoke(final Object proxy,
                                  final Method method,
                                  final Object[] args) throws Throwable;

    public void setServiceClass(final Class<? extends Service> service) {
        _service = service;
    }

    public Service toService() throws Exception {
        // Proxies only the interfaces the class declares directly, because Class.getInterfaces
        // omits ones inherited from superclasses.
        return (Service) Proxy.newProxyInstance(getServiceClass().getClassLoader(), getServiceClass().getInterfaces(), this);
    }
}
