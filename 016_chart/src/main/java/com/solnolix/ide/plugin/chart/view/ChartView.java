/*
 * Declares a view that shows a given JFreeChart.
 */
package com.solnolix.ide.plugin.chart.view;

import org.jfree.chart.JFreeChart;

public interface ChartView {
	
	void display(JFreeChart chart);

}
