package com.solnolix.ide.view;

import com.solnolix.ide.plugin.App;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Application list (ListModel) to be used with controls like combo controls.
 * 
 */
public class AppListModel extends AbstractListModel {
  private List<App> _apps = null;

  /**
   * Instantiates a new app list model.
   */
  public AppListModel() {
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Object getElementAt(int index) {
    // A null list, an empty list or a negative index yields null.
    if (_apps == null || _apps.size() == 0 || index < 0)
      return null;

    return _apps.get(index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getSize() {
    return (_apps != null) ? _apps.size() : 0;
  }

  /**
   * Sets the apps.
   * 
   * @param apps
   *            the new apps
   */
  public void setApps(List<App> apps) {
    // Keeps the caller's list itself, so later changes to it show through without firing an event.
    _apps = apps;

    fireContentsChanged(this, 0, getSize());
  }
}
