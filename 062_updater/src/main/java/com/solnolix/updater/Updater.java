package com.solnolix.updater;

import com.solnolix.config.SystemConfig;
import com.solnolix.service.ServiceFactory;
import com.solnolix.updater.service.UpdaterProxy;
import com.solnolix.updater.service.UpdaterResponse;
import com.solnolix.updater.service.UpdaterResponse.ResponseCode;
import com.solnolix.updater.service.UpdaterService;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Checks the update server (system property "app.update.url") for a newer version and downloads
 * it into home + "updates/". Both run in the background; each call reports the current state to
 * the callback at once, so a caller polls until the state is no longer CHECKING or DOWNLOADING.
 */
public final class Updater {
    private static volatile Updater _instance;

    private volatile UpdaterResponse _response = new UpdaterResponse(ResponseCode.CHECKING, null, null);
    private boolean _checked;
    private boolean _busy;
    private boolean _failed;

    /**
     * @return the single instance.
     */
    public static Updater instance() {
        if (_instance == null) {
            synchronized (Updater.class) {
                if (_instance == null)
                    _instance = new Updater();
            }
        }

        return _instance;
    }

    private Updater() {
    }

    /**
     * Reports the state to callback.doneChecking. A check starts when none is running and none
     * succeeded yet; a failed check or download is reported once as ERROR, and the call after that
     * checks again.
     * Without "app.update.url" the state is NOT_CONFIGURED and nothing is called.
     */
    public void checkForUpdates(final UpdaterCallbak callback) {
        final UpdaterResponse ret;

        synchronized (this) {
            if (_failed)
                _failed = false;
            else if (!_busy && !_checked) {
                if (Utils.isNothing(SystemConfig.instance().getSystemProperty("app.update.url")))
                    _response = new UpdaterResponse(ResponseCode.NOT_CONFIGURED, null, null);
                else {
                    _busy = true;
                    _response = new UpdaterResponse(ResponseCode.CHECKING, null, null);

                    start("update check", this::check);
                }
            }

            ret = _response;
        }

        callback.doneChecking(ret);
    }

    /**
     * Starts downloading the update of a READY_TO_DOWNLOAD response unless something is running;
     * reports DOWNLOADING to callback.doneDownloading at once and the end state when done.
     */
    public void downloadUpdate(final UpdaterResponse response, final UpdaterCallbak callback) {
        synchronized (this) {
            if (_busy || response == null || response.getResponseCode() != ResponseCode.READY_TO_DOWNLOAD)
                return;

            _busy = true;
            _response = new UpdaterResponse(ResponseCode.DOWNLOADING, response.getVersion(), response.getUrl());
        }

        callback.doneDownloading(_response);

        start("update download", () -> {
            download(response);

            callback.doneDownloading(_response);
        });
    }

    /**
     * @return the latest state.
     */
    public UpdaterResponse getResponse() {
        return _response;
    }

    private void check() {
        UpdaterResponse response;

        try {
            final UpdaterService service = ServiceFactory.getService(UpdaterService.class, UpdaterProxy.class.getName());

            response = service.checkForUpdates(SystemConfig.instance().getAppName(), SystemConfig.instance().getVersion());

            if (response == null || response.getResponseCode() == null)
                response = new UpdaterResponse(ResponseCode.NO_UPDATES, null, null);
        } catch (Throwable ex) {
            Logger.log(2, this, "Cannot check for updates", ex);

            response = new UpdaterResponse(ResponseCode.ERROR, null, null);
        }

        done(response);
    }

    private void download(final UpdaterResponse response) {
        UpdaterResponse result;

        try {
            final URL url = new URL(response.getUrl());
            final String name = new File(url.getPath()).getName();
            final File folder = new File(SystemConfig.instance().getHome() + "updates/");

            folder.mkdirs();

            final File file = new File(folder, Utils.isNothing(name) ? "update-" + response.getVersion() : name);

            try (InputStream in = url.openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            result = new UpdaterResponse(ResponseCode.DOWNLOADED, response.getVersion(), file.getPath());
        } catch (Throwable ex) {
            Logger.log(2, this, "Cannot download the update from " + response.getUrl(), ex);

            result = new UpdaterResponse(ResponseCode.ERROR, response.getVersion(), response.getUrl());
        }

        done(result);
    }

    /**
     * Ends a check or a download with its response; an ERROR is reported once (see checkForUpdates).
     */
    private synchronized void done(final UpdaterResponse response) {
        _response = response;
        _checked = response.getResponseCode() != ResponseCode.ERROR;
        _failed = !_checked;
        _busy = false;
    }

    private static void start(final String name, final Runnable task) {
        final Thread thread = new Thread(task, name);

        thread.setDaemon(true);
        thread.start();
    }
}
