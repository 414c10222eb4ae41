/*
 * Carries two comma-separated strings to ActionsModelProvider: every action to list, and the
 * actions to show as already ticked.
 */
package com.solnolix.ide.plugin.securitypolicy.model.provider;

import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

public class ActionsData implements ProviderData{
  private String _actions;
  private String _currentActions;

  public ActionsData(String actions, String currentActions){
    _actions = actions;
    _currentActions = currentActions;
  }

  public String getActions() {
    return _actions;
  }

  public String getCurrentActions() {
    return _currentActions;
  }
}
