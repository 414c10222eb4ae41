package com.solnolix.ide.widget.datasetviewer.view;

import com.solnolix.ui.common.IGrid;

/**
 * The <code>IDataSetGrid</code> interface.
 */
public interface IDataSetGrid extends IGrid {
}
