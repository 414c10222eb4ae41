package com.solnolix.ide.view;

import com.solnolix.ide.plugin.App;

/**
 *  Provides access to the list of applications.
 * 
 */
public interface AppList {
  /**
   * Gets the selected application or null if no applications selected.
   * 
   * @return the selected application or null if no applications selected
   */
  App getSelectedApp();
  
  /**
   * Unselects all tabs. 
   */
  void unselect();
}
