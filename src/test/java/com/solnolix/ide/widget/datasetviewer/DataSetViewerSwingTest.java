/*
 * Fills a DataSet with three typed fields and two records, hands it to a DataSetViewerSwing
 * through the adapter the viewer creates, and checks the JTable on the event thread. It covers the
 * header names, decimal and date formatting, sorting by NAME, reading the selection back as a
 * DataSet, and the single "No Data" row shown after init with null.
 */
package com.solnolix.ide.widget.datasetviewer;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.widget.datasetviewer.controller.DataSetViewerControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import org.junit.jupiter.api.Test;

import javax.swing.JTable;
import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The data-set grid: columns and values as the settings format them, sorting by a column, the
 * selection as a data set, and a message in place of a missing data set.
 */
class DataSetViewerSwingTest {

    @Test
    void showsSortsAndHandsBackTheSelection() throws Exception {
        IdeConfig.instance();
        final DataSet ds = new DataSet("parts");
        ds.addField(field("NAME", Types.VARCHAR));
        ds.addField(field("PRICE", Types.DECIMAL));
        ds.addField(field("SINCE", Types.DATE));
        final java.sql.Date day = java.sql.Date.valueOf("2024-05-01");
        ds.addRecord(new DataSetRecord(Arrays.asList("nut", new BigDecimal("2.50"), day)));
        // The second record has a whole price, 5.00, shown as 5, and leaves SINCE null.
        ds.addRecord(new DataSetRecord(Arrays.asList("bolt", new BigDecimal("5.00"), null)));

        run(() -> {
            final DataSetViewerSwing viewer = new DataSetViewerSwing(true);
            final DataSetViewerControllerAdapter adapter = viewer.createControllerAdapter();
            adapter.init(ds);
            final JTable table = viewer.getTable();

            assertEquals(List.of("NAME", "PRICE", "SINCE"), List.of(table.getColumnName(0), table.getColumnName(1),
                    table.getColumnName(2)));
            // whole decimals as integers and dates in the date format, as the settings say by default
            assertEquals("2.50", String.valueOf(table.getValueAt(0, 1)));
            assertEquals("5", String.valueOf(table.getValueAt(1, 1)));
            // The default date pattern is month/day/year, so 2024-05-01 shows as 05/01/2024.
            assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(day), table.getValueAt(0, 2));

            // a click on the NAME header sorts by it
            table.getRowSorter().toggleSortOrder(0);
            // An ascending sort puts bolt before nut, so view row 0 is now model row 1.
            assertEquals("bolt", table.getValueAt(0, 0));
            table.setRowSelectionInterval(0, 0);
            table.setColumnSelectionInterval(0, 2);
            // getSelectedRow answers in model rows: view row 0 after the sort is model row 1.
            assertEquals(1, viewer.getSelectedRow());
            // The selection comes back as a new DataSet holding just the selected record, bolt.
            final DataSet selected = viewer.getSelectedDataSet();
            assertEquals(1, selected.getRecordCount());
            assertEquals("bolt", selected.getFieldValue(0, 0));

            // A null data set replaces the rows with one message row.
            adapter.init(null);
            assertEquals(1, table.getRowCount());
            assertEquals("No Data", table.getValueAt(0, 0));
        });
    }

    /**
     * Builds a field of the given java.sql.Types code; the name is set after construction.
     */
    private static FieldDef field(final String name, final int type) {
        final FieldDef field = new FieldDef(type, "X");
        field.setName(name);
        return field;
    }
}
