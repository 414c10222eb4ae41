/*
 * Controls the grid-defaults dialog by letting it edit a clone of the given model. OK copies the
 * clone's values into the original model and disposes the dialog, while cancel only disposes it,
 * leaving the original untouched.
 */
package com.solnolix.ide.plugin.sqldeveloper.controller;

import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.view.GridDefaults;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;

public class GridDefaultsDialogControllerAdapter extends ControllerAdapterImpl {
  public static final String OK_CMD = "griddefaultsok";
  public static final String CANCEL_CMD = "griddefaultscancel";

  private GridDefaults _dialog;
  private GridDefaultsModel _model;
  /**
   * The caller's model, which is written only by confirm.
   */
  private GridDefaultsModel _originalModel;

  public GridDefaultsDialogControllerAdapter(
          final GridDefaults dialog, final GridDefaultsModel model) {

    _dialog = dialog;
    _originalModel = model;
    try {
      // A clone failure is rethrown as an unchecked exception, so the controller is never built
      // without its working copy.
      _model = (GridDefaultsModel) model.clone();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @ViewAction(name = OK_CMD)
  public boolean confirm(final Controller controller, final Object source,
                         final String attributeName) {

    try {
      _originalModel.copyFrom(_model);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }

    _dialog.dispose();

    return true;
  }

  @ViewAction(name = CANCEL_CMD)
  public boolean discard(final Controller controller, final Object source,
                         final String attributeName) {
    _dialog.dispose();
    return true;
  }

  /**
   * Returns the working clone, not the caller's model.
   */
  public GridDefaultsModel getModel() {
    return _model;
  }
}
