/*
 * Category chart settings with no additions, stored under the "line" key prefix.
 */
package com.solnolix.ide.plugin.chart.model.impl;

public class LineChartParams extends CategoryChartParams {

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartParams#getGroupName()
   */
  public String getGroupName() {
    return "line";
  }
}
