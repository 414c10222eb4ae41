/*
 * Tests that the chart command turns a grid's data into a JFreeChart. Each test builds a grid from
 * an inline SQL query and calls the chart helper. The helper starts the action, fills the settings
 * dialog's named fields, presses the show command and reads the chart back from the chart window.
 * It then disposes that window, so one test can ask for several charts, and the tests check the
 * plot's dataset and settings.
 */
package com.solnolix.ide.plugin.chart;

import com.solnolix.ide.plugin.chart.view.swing.ChartDialogSwing;
import com.solnolix.ide.plugin.chart.view.swing.ChartSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.Rotation;
import org.junit.jupiter.api.Test;

import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The chart command (licensed "chart": driven through its own action, behind the plugin's check):
 * the user picks a chart and its parameters for a grid and gets a JFreeChart.
 */
class ChartPluginTest {

    /**
     * The varargs are read as field-name/value pairs, so an odd count runs past the end of the
     * array at values[i + 1] and throws ArrayIndexOutOfBoundsException.
     */
    private static JFreeChart chart(final SqlEditorControllerAdapter grid, final String chart, final String... values) throws Exception {
        // The action gets null for its first three arguments and only the grid as the editor to
        // chart.
        later(() -> new ChartAction().invokeAction(null, null, null, grid));
        final ChartDialogSwing dialog = window(ChartDialogSwing.class);
        set(dialog, "chart", chart);
        // With "bartitle", "Sales", "bardomainfield", "QUARTER", i = 0 sets bartitle to Sales and
        // i = 2 sets bardomainfield to QUARTER.
        for (int i = 0; i < values.length; i += 2)
            set(dialog, values[i], values[i + 1]);
        click(dialog, "showchartcmd");
        final ChartSwing shown = window(ChartSwing.class);
        // The chart is taken from the first ChartPanel found under the chart window, and the read
        // runs on the event thread.
        final JFreeChart ret = onEdt(() -> ((ChartPanel) find(shown, c -> c instanceof ChartPanel)).getChart());
        // The chart window is disposed before returning, because the pie test calls this helper
        // twice on the same grid.
        onEdt(() -> { shown.dispose(); return null; });
        assertFalse(onEdt(dialog::isShowing), "settings dialog closed once the chart is shown");
        return ret;
    }

    @Test
    void barChartPlotsTheChosenRangeFieldPerDomainValue() throws Exception {
        final SqlEditorControllerAdapter grid = sqlEditor("chart", "select * from (values ('Q1', 10, 4), ('Q2', 20, 6))"
                + " as t(quarter, sales, costs)");

        final JFreeChart chart = chart(grid, "Bar Chart", "bartitle", "Sales", "bardomainfield", "QUARTER",
                "barrangefields", "SALES");

        // The title comes from the bartitle field, not from a column of the query.
        assertEquals("Sales", chart.getTitle().getText());
        final CategoryDataset data = ((CategoryPlot) chart.getPlot()).getDataset();
        // Only SALES is named in barrangefields, so the costs column adds no series.
        assertEquals(1, data.getRowCount(), "one series");
        assertEquals("SALES", data.getRowKey(0));
        // The column keys are the QUARTER values, so each quarter's sales figure is read back as a
        // double: 10 for Q1 and 20 for Q2.
        assertEquals(10.0, data.getValue("SALES", "Q1").doubleValue());
        assertEquals(20.0, data.getValue("SALES", "Q2").doubleValue());
    }

    @Test
    void pieChartTurnsClockwiseWhenChosen() throws Exception {
        // The two rows give slices "a" with value 1 and "b" with value 3.
        final SqlEditorControllerAdapter grid = sqlEditor("pie", "select * from (values ('a', 1), ('b', 3)) as t(k, v)");

        // Both charts use the same fields and differ only in pieorientation, "1" here and "2" in
        // the next call.
        final JFreeChart clockwise = chart(grid, "Pie Chart", "piedomainfield", "K", "pierangefield", "V",
                "pieorientation", "1");
        final JFreeChart anticlockwise = chart(grid, "Pie Chart", "piedomainfield", "K", "pierangefield", "V",
                "pieorientation", "2");

        assertEquals(Rotation.CLOCKWISE, ((PiePlot) clockwise.getPlot()).getDirection());
        // The slice for key "b" carries the V value 3 from the second row of the query.
        assertEquals(3.0, ((PiePlot) clockwise.getPlot()).getDataset().getValue("b").doubleValue());
        assertEquals(Rotation.ANTICLOCKWISE, ((PiePlot) anticlockwise.getPlot()).getDirection());
    }
}
