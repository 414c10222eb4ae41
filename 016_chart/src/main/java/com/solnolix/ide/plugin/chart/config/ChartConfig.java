/*
 * Holds the chart setting names with their defaults and reads width, height and the progress flag
 * through StorageManager, passing each default along with the setting name.
 */
package com.solnolix.ide.plugin.chart.config;

import com.solnolix.storage.StorageManager;

public class ChartConfig {
    public static final String CHART_KEYSTROKE_PROP = "chart.keystroke";
    public static final String CHART_WIDTH_PROP = "chart.width";
    public static final String CHART_HEIGHT_PROP = "chart.height";


    /**
     * Read by isShowProgress, whose value decides whether ChartControllerAdapter shows progress
     * while building a chart.
     */
    public static final String SHOW_PROGRESS = "chart.showprogress";
    public static final String DEF_CHART_KEYSTROKE = "Shift F10";
    public static final boolean DEF_SHOW_PROGRESS = false;

    public static final int DEF_CHART_WIDTH = 1024;
    public static final int DEF_CHART_HEIGHT = 768;


    public static int getChartHeight() {
        return StorageManager.instance().getIntProperty(CHART_HEIGHT_PROP, DEF_CHART_HEIGHT);
    }

    public static int getChartWidth() {
        return StorageManager.instance().getIntProperty(CHART_WIDTH_PROP, DEF_CHART_WIDTH);
    }

    public static boolean isShowProgress() {
        return StorageManager.instance().getBooleanProperty(SHOW_PROGRESS, DEF_SHOW_PROGRESS);
    }
}
