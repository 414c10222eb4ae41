/*
 * Adds a stacked flag to the shared category chart settings, stored under the "area" key prefix.
 */
package com.solnolix.ide.plugin.chart.model.impl;

import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

public class AreaChartParams extends CategoryChartParams {

  private static final String STACKED_PROP = "stacked";

  private boolean _isStacked;
  
  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartParams#getGroupName()
   */
  public String getGroupName() {
    return "area";
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartParams#init(com.solnolix.util.ObjectStorage)
   */
  public void init(ObjectStorage storage) {
    super.init(storage);
    // The base settings load first; the key read here is "areastacked", with false passed as the
    // default.
    _isStacked = Utils.str2Boolean(storage.getString(getGroupName() + STACKED_PROP), false);
  }

  /**
   * @return the isStacked
   */
  public boolean isStacked() {
    return _isStacked;
  }
}
