/*
 * Holds the property keys for viewer settings together with the default values that go with them.
 */
package com.solnolix.ide.widget.datasetviewer.config;

/**
 * The <code>DataSetViewerConfig</code> interface
 */
///CLOVER:OFF
public interface DataSetViewerConfig {
    final static String DECIMAL_AS_INT_PROP = "datasetviewer.decimalasint"; //NON-NLS
    final static String DEFAULT_MAX_ROWS_PROP = "datasetviewer.defaultrows"; //NON-NLS
    final static String MAX_ROWS_PROP = "datasetviewer.maxrows"; //NON-NLS
    final static String MAX_COL_LENGTH_PROP = "datasetviewer.maxcollength"; //NON-NLS
    final static String ROWS_PER_PAGE_PROP = "datasetviewer.defaultpagerows"; //NON-NLS
    final static String COLS_PER_ROW_PROP = "datasetviewer.defaultcols"; //NON-NLS

    /**
     * DataSetTableModel uses this as the fallback when the decimal-as-int key is absent from
     * storage; the row, page and column numbers below are plain constants here.
     */
    final static boolean DEF_DECIMAL_AS_INT = true;
    final static int MAX_ROWS = 99999;
    final static int DEF_MAX_ROWS = 10000;
    final static int DEF_MAX_ROWS_PER_PAGE = 30;
    final static int DEF_MAX_COLS_PER_ROW = 10;
    final static int DEF_MAX_COL_LENGTH = 50;
}
