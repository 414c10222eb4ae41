package com.solnolix.ide.view;

import com.solnolix.mvc.view.View;

/**
 * The interface AppView defines the standard functionality for the app view.
 * 
 */
public interface AppView {
  /**
   * Init the app view.
   */
  void init();

  /**
   * Register controls, listeners etc...
   * 
   * @param view
   *          the view
   */
  void registerControls(View view);

  /**
   * Unregister (unbind) controls, listeners etc...
   * 
   * @param view
   *          the view
   */
  void unRegisterControls(View view);
}
