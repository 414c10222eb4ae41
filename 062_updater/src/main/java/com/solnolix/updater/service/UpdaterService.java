package com.solnolix.updater.service;

import com.solnolix.service.Service;

/**
 * The update server, reached through UpdaterProxy.
 */
public interface UpdaterService extends Service {
    /**
     * @param appName application asking
     * @param version its version
     * @return READY_TO_DOWNLOAD with the new version and its download URL, or NO_UPDATES
     */
    UpdaterResponse checkForUpdates(String appName, String version) throws Exception;
}
