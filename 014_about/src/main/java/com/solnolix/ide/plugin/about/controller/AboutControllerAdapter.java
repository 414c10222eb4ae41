/*
 * Drives the About dialog and a polling loop against the updater. The constructor schedules a
 * first update check one second later on a single-thread scheduler. The updater reports back
 * through doneChecking and doneDownloading, which refresh the dialog and schedule further checks
 * while the updater is checking or downloading. Closing the dialog disposes it and stops the
 * scheduler, which ends the loop.
 */
package com.solnolix.ide.plugin.about.controller;

import com.solnolix.config.SystemConfig;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.about.model.AboutModel;
import com.solnolix.ide.plugin.about.view.AboutDialog;
import com.solnolix.ide.plugin.about.view.ExtDialog;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.storage.StorageManager;
import com.solnolix.updater.Updater;
import com.solnolix.updater.UpdaterCallbak;
import com.solnolix.updater.service.UpdaterResponse;
import com.solnolix.updater.service.UpdaterResponse.ResponseCode;
import com.solnolix.util.factory.ObjectFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AboutControllerAdapter extends ControllerAdapterImpl implements
		UpdaterCallbak {

	public static final String CLOSE_CMD = "closeabout";
	public static final String SHOW_DATAILS_CMD = "aboutshoowdetails";

	private AboutDialog _aboutDialog;
	private PojoWrapper<AboutModel> _model = new PojoWrapper<AboutModel>(
			AboutModel.class);
	private final ScheduledExecutorService _scheduler;

	public AboutControllerAdapter(final AboutDialog aboutDialog) {
		super();
		_aboutDialog = aboutDialog;
		// One thread, so scheduled checks run one after another rather than at the same time.
		_scheduler = Executors.newScheduledThreadPool(1);
		// run in one second
		_scheduler.schedule(new CheckForUpdates(), 1, TimeUnit.SECONDS);
	}

	@ViewAction(name = CLOSE_CMD)
	public boolean close(final Controller controller, final Object source,
			final String attributeName) {
		_aboutDialog.dispose();
		// Without this, scheduled checks would keep polling the updater after the dialog is gone.
		_scheduler.shutdownNow();

		return true;
	}

	public void doneChecking(final UpdaterResponse response) {

		if (response.getResponseCode() == ResponseCode.READY_TO_DOWNLOAD) {
			// Reads the user's preference for what to do when an update is found, defaulting to
			// "notify". In that case no download starts here.
			String action = StorageManager.instance().getStringProperty(
					"general.iffound", "notify");

			if (SystemConfig.instance().isClient()
					&& ("download".equals(action) || "salentlydownload"
							.equals(action))) {
				// Starts the download with this adapter as its callback. Another check follows a
				// second later so the dialog can track progress.
				Updater.instance().downloadUpdate(response, this);
				// run in one second
				_scheduler.schedule(new CheckForUpdates(), 1, TimeUnit.SECONDS);
			}
		}

		_aboutDialog.updateStatus(getAboutModel(), response);

		// Keeps polling once a second while the updater is busy. Any other code ends the loop
		// until something else schedules a check.
		if (response.getResponseCode() == ResponseCode.CHECKING
				|| response.getResponseCode() == ResponseCode.DOWNLOADING)
			_scheduler.schedule(new CheckForUpdates(), 1, TimeUnit.SECONDS);
	}

	public void doneDownloading(final UpdaterResponse response) {

		// Runs one check at once; doneChecking keeps polling from there while the updater is
		// busy.
		if (response.getResponseCode() == ResponseCode.CHECKING)
			_scheduler.schedule(new CheckForUpdates(), 0, TimeUnit.SECONDS);
	}

	public AboutModel getAboutModel() {
		return _model.getPojo();
	}

	@Override
	public Model getModel() {
		return _model;
	}

	@ViewAction(name = SHOW_DATAILS_CMD)
	public boolean showDetails(final Controller controller,
			final Object source, final String attributeName) {
		ExtDialog extDialog = null;

		try {
			extDialog = (ExtDialog) ObjectFactory.instance().get(
					ExtDialog.class.getName());
			extDialog.display();
		} catch (Exception ex) {
			DefaultExceptionHandler.instance().handleException(
					3,
					extDialog,
					IdeResource.ERROR_CREATING_DIALOG.getValue(),
					ex);
		}
		return true;
	}

	/**
	 * Runs one check and passes the outer adapter as the callback, so the result comes back to
	 * doneChecking.
	 */
	private class CheckForUpdates implements Runnable {
		public void run() {
			Updater.instance().checkForUpdates(AboutControllerAdapter.this);
		}
	}
}
