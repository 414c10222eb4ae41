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
   * @param dataSetTable Data set table.
   *
   * @throws Exception If exception occurs.
   */
  void display(DataSetTable dataSetTable) throws Exception;


  /**
   * Unlike display, declares no checked exception, so implementations must handle their own
   * failures.
   */
  void dispose();
}
