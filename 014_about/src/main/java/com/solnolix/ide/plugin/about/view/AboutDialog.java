/*
 * Dialog contract: display, which may throw, dispose, and a status update from a model and updater
 * response.
 */
package com.solnolix.ide.plugin.about.view;

import com.solnolix.ide.plugin.about.model.AboutModel;
import com.solnolix.updater.service.UpdaterResponse;

public interface AboutDialog
{
  void display() throws Exception;

  void dispose();

  void updateStatus(AboutModel aboutModel, UpdaterResponse response);
}
