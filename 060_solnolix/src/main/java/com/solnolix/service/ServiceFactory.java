package com.solnolix.service;

import com.solnolix.util.factory.ObjectFactory;

import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out services. A service interface is mapped to its implementation class by ObjectFactory's
 * mappings; an unmapped concrete class stands for itself. The caller gets a proxy whose calls go through a
 * ServiceProxy: ServiceProxyLocal unless another proxy class is named. Proxies are kept, so one
 * service instance serves every call through the same proxy class and implementation.
 */
public final class ServiceFactory {
    private static final Map<String, Object> _services = new ConcurrentHashMap<String, Object>();

    private ServiceFactory() {
    }

    /**
     * @return the service through a ServiceProxyLocal.
     */
    public static <T> T getService(final Class<T> service) throws Exception {
        return getService(service, null);
    }

    /**
     * @param service        service interface (or concrete service class)
     * @param proxyClassName ServiceProxy subclass that carries the calls; null or empty for
     *                       ServiceProxyLocal
     * @return the service
     * @throws Exception if no implementation is known or the proxy cannot be made
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(final Class<T> service, final String proxyClassName) throws Exception {
        final String proxyName = proxyClassName == null || proxyClassName.trim().length() == 0 ?
                ServiceProxyLocal.class.getName() : proxyClassName.trim();

        final String implName = getServiceClassName(service);

        final String key = service.getName() + "|" + implName + "|" + proxyName;

        Object ret = _services.get(key);

        if (ret != null)
            return (T) ret;

        final ClassLoader loader = ObjectFactory.instance().getClassLoader();

        final ServiceProxy proxy = (ServiceProxy) Class.forName(proxyName, true, loader)
                .getDeclaredConstructor().newInstance();

        // A remote proxy needs no local implementation: the interface itself stands for it.
        Class<?> impl = implName != null ? Class.forName(implName, true, loader) : service;

        if (implName == null && proxy instanceof ServiceProxyLocal)
            throw new ClassNotFoundException("No implementation of " + service.getName() + " in " + ObjectFactory.MAPPINGS_RESOURCES);

        proxy.setServiceClass((Class<? extends Service>) impl);

        ret = service.isInterface() ?
                Proxy.newProxyInstance(loader, new Class<?>[]{service}, proxy) : proxy.toService();

        _services.put(key, ret);

        return (T) ret;
    }

    /**
     * @return the implementation class name mapped to the service, the service's own name when it
     * is a concrete class, else null.
     */
    public static String getServiceClassName(final Class<?> service) {
        final String mapped = ObjectFactory.instance().getMapping(service.getName());

        if (mapped != null)
            return mapped;

        return !service.isInterface() && !Modifier.isAbstract(service.getModifiers()) ? service.getName() : null;
    }
}
