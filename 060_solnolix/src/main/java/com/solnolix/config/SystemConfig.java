package com.solnolix.config;

import com.solnolix.util.Utils;
import com.solnolix.util.collector.AppInfo;
import com.solnolix.util.collector.AppInfoCollectorDefault;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application layout (home and its folders) and properties. A property is looked up in the
 * current thread context first, then in the Java system properties, then in the properties loaded
 * with loadProps.
 */
public final class SystemConfig {
    /**
     * Version of the application.
     */
    public static final String VERSION = "5.0";
    public static final String DEPLOYMENT_CLIENT = "client";
    public static final String DEPLOYMENT_SERVER = "server";
    public static final String DEPLOYMENT_CLIENT_SERVER = "clientserver";

    private static final String DEFAULT_APP_NAME = "solnolix";

    private static volatile SystemConfig _instance;

    private final Map<String, String> _props = new ConcurrentHashMap<String, String>();
    private final ThreadLocal<ThreadContext> _threadContext = new ThreadLocal<ThreadContext>();
    private final ThreadLocal<EtlThreadContext> _etlThreadContext = new ThreadLocal<EtlThreadContext>();
    private final String _home;

    /**
     * @return the single instance.
     */
    public static SystemConfig instance() {
        if (_instance == null) {
            synchronized (SystemConfig.class) {
                if (_instance == null)
                    _instance = new SystemConfig();
            }
        }

        return _instance;
    }

    /**
     * Home is the "app.home" system property or "${user.home}/.solnolix/"; the config and data
     * folders are created when missing.
     */
    private SystemConfig() {
        String home = System.getProperty("app.home");

        if (home == null || home.trim().isEmpty())
            home = System.getProperty("user.home") + "/.solnolix/";

        home = home.replace('\\', '/');

        _home = home.endsWith("/") ? home : home + "/";

        new File(getConfigFolderName()).mkdirs();
        new File(getDataFolderName()).mkdirs();
    }

    /**
     * Same as getSystemProperty(key).
     */
    public String get(final String key) {
        return getSystemProperty(key, null);
    }

    /**
     * Same as getSystemProperty(key, defaultValue).
     */
    public String get(final String key, final String defaultValue) {
        return getSystemProperty(key, defaultValue);
    }

    /**
     * @return information about the running application, from the collector mapped in
     * ObjectFactory under AppInfoCollectorDefault.
     */
    public AppInfo getAppInfo() {
        final AppInfoCollectorDefault collector = ObjectFactory.instance().get(
                AppInfoCollectorDefault.class.getName(), AppInfoCollectorDefault.class.getName(), true);

        return collector.getAppInfo();
    }

    /**
     * @return "app.name" property or the default name.
     */
    public String getAppName() {
        return getSystemProperty("app.name", DEFAULT_APP_NAME);
    }

    /**
     * @return home + "config/".
     */
    public String getConfigFolderName() {
        return _home + "config/";
    }

    /**
     * Map that request-scoped values are written to: the current thread context's properties, or
     * the loaded properties when no thread context is set. The map is live, not a copy.
     */
    public Map<String, String> getContextProperties() {
        final ThreadContext threadContext = _threadContext.get();

        if (threadContext == null)
            return _props;

        if (threadContext.getProperties() == null)
            threadContext.setProperties(new ConcurrentHashMap<String, String>());

        return threadContext.getProperties();
    }

    /**
     * @return home + "data/".
     */
    public String getDataFolderName() {
        return _home + "data/";
    }

    /**
     * @return "deployment.type" property, "client" by default.
     */
    public String getDeploymentType() {
        return getSystemProperty("deployment.type", DEPLOYMENT_CLIENT);
    }

    /**
     * @return context attached by the ETL process running on this thread, or null.
     */
    public EtlThreadContext getEtlThreadContext() {
        return _etlThreadContext.get();
    }

    /**
     * @return home folder, always ending with "/".
     */
    public String getHome() {
        return _home;
    }

    /**
     * @return folder (without trailing separator) where kill request files are created; it is
     * created when missing.
     */
    public String getKillFolder() {
        final String folder = _home + "kill";

        new File(folder).mkdirs();

        return folder;
    }

    /**
     * @return home + "libs/".
     */
    public String getLibsPath() {
        return _home + "libs/";
    }

    /**
     * @return home + "license/".
     */
    public String getLicenseFolderName() {
        return _home + "license/";
    }

    /**
     * @return the deployment type the application runs in.
     */
    public String getMode() {
        return getDeploymentType();
    }

    /**
     * @return property "&lt;enum class simple name&gt;.&lt;constant name&gt;" if set, else the
     * constant's own text.
     */
    public String getObjectProperty(final Enum<?> value) {
        if (value == null)
            return null;

        final String ret = getSystemProperty(value.getDeclaringClass().getSimpleName() + "." + value.name(), null);

        return ret != null ? ret : value.toString();
    }

    /**
     * A relative path is looked up in the data folder, then in home; the first existing file
     * wins. Anything else (empty, absolute or not found) is returned as given.
     */
    public String getPathUsingAppFolders(final String path) {
        if (Utils.isNothing(path) || new File(path).isAbsolute())
            return path;

        for (String folder : new String[]{getDataFolderName(), _home}) {
            if (new File(folder, path).exists())
                return folder + path;
        }

        return path;
    }

    /**
     * @return home + "plugins/".
     */
    public String getPluginsPath() {
        return _home + "plugins/";
    }

    /**
     * @return a new map with all properties: loaded ones, overridden by Java system properties,
     * overridden by the current thread context's properties.
     */
    public Map<String, String> getProperties() {
        final Map<String, String> ret = new LinkedHashMap<String, String>(_props);

        final Properties system = System.getProperties();

        for (String key : system.stringPropertyNames())
            ret.put(key, system.getProperty(key));

        final ThreadContext threadContext = _threadContext.get();

        if (threadContext != null && threadContext.getProperties() != null)
            ret.putAll(threadContext.getProperties());

        return ret;
    }

    /**
     * Same as getSystemProperty(key).
     */
    public String getProperty(final String key) {
        return getSystemProperty(key, null);
    }

    /**
     * @return properties whose key starts with the mask and is longer than it.
     */
    public Map<String, String> getPropsByMask(final String mask) {
        final Map<String, String> ret = new LinkedHashMap<String, String>();

        for (Map.Entry<String, String> entry : getProperties().entrySet()) {
            if (entry.getKey().startsWith(mask) && entry.getKey().length() > mask.length())
                ret.put(entry.getKey(), entry.getValue());
        }

        return ret;
    }

    /**
     * @return root of the data folders, ending with "/".
     */
    public String getRootDataFolderPath() {
        return getDataFolderName();
    }

    /**
     * @return home + "scripts/".
     */
    public String getScriptsFolder() {
        return _home + "scripts/";
    }

    /**
     * @return all properties (see getProperties) as Properties; null values are left out.
     */
    public Properties getSystemPropertiesAsProperties() {
        final Properties ret = new Properties();

        for (Map.Entry<String, String> entry : getProperties().entrySet()) {
            if (entry.getValue() != null)
                ret.setProperty(entry.getKey(), entry.getValue());
        }

        return ret;
    }

    /**
     * Same as getSystemProperty(key, null).
     */
    public String getSystemProperty(final String key) {
        return getSystemProperty(key, null);
    }

    /**
     * @return the value from the thread context, the Java system properties or the loaded
     * properties, in that order; defaultValue when none has it.
     */
    public String getSystemProperty(final String key, final String defaultValue) {
        if (key == null)
            return defaultValue;

        final ThreadContext threadContext = _threadContext.get();

        String ret = threadContext != null && threadContext.getProperties() != null ?
                threadContext.getProperties().get(key) : null;

        if (ret == null)
            ret = System.getProperty(key);

        if (ret == null)
            ret = _props.get(key);

        return ret != null ? ret : defaultValue;
    }

    /**
     * @return property "key.&lt;deployment type&gt;" if set, else property "key", else
     * defaultValue.
     */
    public String getSystemPropertyForDeployment(final String key, final String defaultValue) {
        return getSystemProperty(key + "." + getDeploymentType(), getSystemProperty(key, defaultValue));
    }

    /**
     * @return context set for this thread, or null.
     */
    public ThreadContext getThreadContext() {
        return _threadContext.get();
    }

    /**
     * @return "app.title" property or defaultTitle.
     */
    public String getTitle(final String defaultTitle) {
        return getSystemProperty("app.title", defaultTitle);
    }

    /**
     * @return version of the application.
     */
    public String getVersion() {
        return VERSION;
    }

    /**
     * True on the desktop.
     */
    public boolean isClient() {
        return DEPLOYMENT_CLIENT.equalsIgnoreCase(getDeploymentType());
    }

    public boolean isClientServer() {
        return DEPLOYMENT_CLIENT_SERVER.equalsIgnoreCase(getDeploymentType());
    }

    public boolean isServer() {
        return DEPLOYMENT_SERVER.equalsIgnoreCase(getDeploymentType());
    }

    /**
     * Merges every copy of the classpath resource found into the loaded properties; a missing
     * resource changes nothing.
     */
    public void loadProps(final String resource) {
        if (Utils.isNothing(resource))
            return;

        try {
            final Enumeration<URL> urls = ObjectFactory.instance().getClassLoader().getResources(resource);

            while (urls.hasMoreElements()) {
                final Properties props = new Properties();

                try (InputStream in = urls.nextElement().openStream()) {
                    props.load(in);
                }

                for (String key : props.stringPropertyNames())
                    _props.put(key, props.getProperty(key));
            }
        } catch (IOException ex) {
            Logger.log(2, this, "Cannot load properties from " + resource, ex);
        }
    }

    /**
     * Removes the request context of this thread.
     */
    public void removeThreadContext() {
        _threadContext.remove();
    }

    /**
     * Attaches the ETL context to this thread; null removes it.
     */
    public void setEtlThreadContext(final EtlThreadContext context) {
        if (context == null)
            _etlThreadContext.remove();
        else
            _etlThreadContext.set(context);
    }

    /**
     * Sets the request context of this thread; removeThreadContext must follow when the request
     * ends.
     */
    public void setThreadContext(final ThreadContext context) {
        _threadContext.set(context);
    }
}
