package com.solnolix.updater;

import com.solnolix.updater.service.UpdaterResponse;

/**
 * Callback invoked when checking for and downloading a new version.
 */
public interface UpdaterCallbak
{
    /**
     * Called when checking is done.
     * @param updaterResponse response object
     */
    void doneChecking(UpdaterResponse updaterResponse);

    /**
     * Called when downloading is done.
     * @param updaterResponse response object
     */
    void doneDownloading(UpdaterResponse updaterResponse);
}
