package com.solnolix.ide.widget.nodeselector.view;

/**
 * Interface of the Extended Search dialog view.
 */
public interface ExtendedSearchDialogView {

  /**
   * Disposes the view.
   */
  public void dispose();
}
