package com.solnolix.util.factory;

import com.solnolix.config.SystemConfig;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates objects by name. A name (usually an interface's fully qualified name) is mapped to an
 * implementation class name by the properties resources in "com/solnolix/util/factory/", one for
 * each part of the program, all of which are merged. Resolution: the mapping if present, else the name itself if it
 * is a concrete class, else the default class name. An object registered with register(Object)
 * is returned instead of a new one for its class name. A mapping of "name.&lt;deployment type&gt;"
 * (SystemConfig.getDeploymentType) wins over the one of the name in that deployment type.
 */
public final class ObjectFactory {
    /**
     * Classpath resources holding "name=implementation class name" lines.
     */
    public static final String MAPPINGS_RESOURCES = "com/solnolix/util/factory/*.properties";

    private static volatile ObjectFactory _instance;

    private final Map<String, String> _mappings = new ConcurrentHashMap<String, String>();
    private final Map<String, Object> _singletons = new ConcurrentHashMap<String, Object>();
    private volatile ClassLoader _classLoader;
    private volatile int _classLoaderVersion;

    /**
     * @return the single instance.
     */
    public static ObjectFactory instance() {
        if (_instance == null) {
            synchronized (ObjectFactory.class) {
                if (_instance == null)
                    _instance = new ObjectFactory();
            }
        }

        return _instance;
    }

    private ObjectFactory() {
        loadMappings(getClassLoader());
    }

    /**
     * Same as get(name, null, false).
     */
    public <T> T get(final String name) {
        return get(name, null, false);
    }

    /**
     * Same as get(name, null, exception).
     */
    public <T> T get(final String name, final boolean exception) {
        return get(name, null, exception);
    }

    /**
     * Same as get(name, null, type, false).
     */
    public <T> T get(final String name, final Class<T> type) {
        return get(name, null, type, false);
    }

    /**
     * Same as get(name, defaultClassName, null, exception).
     */
    public <T> T get(final String name, final String defaultClassName, final boolean exception) {
        return get(name, defaultClassName, null, exception);
    }

    /**
     * Looks the class up with the given class loader (null = the factory's own) and returns null
     * when the object cannot be made.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final String name, final String defaultClassName, final ClassLoader classLoader,
                     final Class<T> type) {
        return (T) create(name, defaultClassName, classLoader, type, false);
    }

    /**
     * @param name             name to resolve, usually an interface's class name
     * @param defaultClassName class used when the name resolves to nothing concrete, may be null
     * @param type             type the object must have, may be null
     * @param exception        true to throw a RuntimeException when the object cannot be made,
     *                         false to return null
     * @return the registered or a new object, or null (also for a null or empty name)
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final String name, final String defaultClassName, final Class<T> type,
                     final boolean exception) {
        return (T) create(name, defaultClassName, null, type, exception);
    }

    /**
     * @return class loader used to find classes and mapping resources: the one set with
     * setClassLoader, else the application class loader.
     */
    public ClassLoader getClassLoader() {
        return _classLoader != null ? _classLoader : ClassUtils.getClassLoader();
    }

    /**
     * @return the implementation class name mapped to "name.&lt;deployment type&gt;", else the one mapped to the
     * name, or null.
     */
    public String getMapping(final String name) {
        final String mapped = _mappings.get(name + "." + SystemConfig.instance().getDeploymentType());

        return mapped != null ? mapped : _mappings.get(name);
    }

    /**
     * @return number of setClassLoader calls so far, so callers can tell when the class loader
     * may see more resources.
     */
    public int getClassLoaderVersion() {
        return _classLoaderVersion;
    }

    /**
     * Registers the object as the one returned for its class name.
     */
    public void register(final Object object) {
        if (object != null)
            _singletons.put(object.getClass().getName(), object);
    }

    /**
     * Sets the class loader that finds classes and mappings (for example one that also sees the
     * plugin jars) and merges the mappings it sees.
     */
    public void setClassLoader(final ClassLoader classLoader) {
        _classLoader = classLoader;

        loadMappings(getClassLoader());

        _classLoaderVersion++;
    }

    private Object create(final String name, final String defaultClassName, final ClassLoader classLoader,
                          final Class<?> type, final boolean exception) {
        if (name == null || name.trim().length() == 0) {
            if (defaultClassName == null)
                return null;
        }

        final ClassLoader loader = classLoader != null ? classLoader : getClassLoader();

        try {
            Class<?> clazz = null;

            if (name != null && name.trim().length() > 0) {
                final String mapped = getMapping(name.trim());

                if (mapped != null)
                    clazz = loadClass(mapped, loader);

                if (!isConcrete(clazz))
                    clazz = loadClass(name.trim(), loader);
            }

            if (!isConcrete(clazz) && defaultClassName != null) {
                final String mapped = getMapping(defaultClassName.trim());

                clazz = loadClass(mapped != null ? mapped : defaultClassName, loader);
            }

            if (!isConcrete(clazz))
                throw new ClassNotFoundException("No class found for " + name);

            Object ret = _singletons.get(clazz.getName());

            if (ret == null)
                ret = clazz.getDeclaredConstructor().newInstance();

            if (type != null && !type.isInstance(ret))
                throw new ClassCastException(clazz.getName() + " is not a " + type.getName());

            return ret;
        } catch (Throwable ex) {
            if (exception)
                throw ex instanceof RuntimeException ? (RuntimeException) ex :
                        new RuntimeException("Cannot create an object for " + name, ex);

            Logger.log(0, this, "Cannot create an object for " + name, ex);

            return null;
        }
    }

    private static boolean isConcrete(final Class<?> clazz) {
        return clazz != null && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers());
    }

    private static Class<?> loadClass(final String className, final ClassLoader loader) {
        try {
            return Class.forName(className.trim(), true, loader);
        } catch (ClassNotFoundException | NoClassDefFoundError ex) {
            return null;
        }
    }

    private void loadMappings(final ClassLoader loader) {
        try {
            for (String resource : ClassUtils.getFilesInPackage(MAPPINGS_RESOURCES, null)) {
                final Enumeration<URL> urls = loader.getResources(resource);

                while (urls.hasMoreElements()) {
                    final Properties props = new Properties();

                    try (InputStream in = urls.nextElement().openStream()) {
                        props.load(in);
                    }

                    for (String key : props.stringPropertyNames())
                        _mappings.put(key.trim(), props.getProperty(key).trim());
                }
            }
        } catch (IOException ex) {
            Logger.log(3, this, "Cannot read " + MAPPINGS_RESOURCES, ex);
        }
    }
}
