package com.solnolix.ide.plugin.function.view;

import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;

/**
 * Function dialog view.
 */
public interface FunctionDialogView {
  /**
   * Updates the controls.
   */
  void updateControls();

  /**
   * Display.
   *
   * @param _dst Data set table.
   *
   * @throws Exception If exception occurs.
   */
  void display(DataSetTable _dst) throws Exception;


  /**
   * Unlike display, declares no checked exception, so implementations must handle their own
   * failures.
   */
  void dispose();
}
