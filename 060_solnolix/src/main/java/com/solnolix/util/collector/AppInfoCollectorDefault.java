package com.solnolix.util.collector;

import com.solnolix.config.SystemConfig;

/**
 * Collects the application information of a desktop installation: the unique id is the
 * operating system user, the web root is the "app.root" property ("/" by default).
 */
public class AppInfoCollectorDefault {
    /**
     * @return new information about the running application.
     */
    public AppInfo getAppInfo() {
        final AppInfo appInfo = new AppInfo();

        appInfo.setUniqueId(System.getProperty("user.name"));
        appInfo.setAppRoot(SystemConfig.instance().getSystemProperty("app.root", "/"));

        return appInfo;
    }
}
