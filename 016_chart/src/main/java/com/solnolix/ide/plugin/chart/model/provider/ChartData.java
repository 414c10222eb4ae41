package com.solnolix.ide.plugin.chart.model.provider;

import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

/**
 * Data to build a control model.
 * 
 */

public class ChartData implements ProviderData {
}
