/*
 * Opens the function dialog over a three-row SQL editor grid before each test and closes it after
 * each. calculate picks a function group, a function and comma-separated columns, runs the
 * calculation and returns the result field's text. The grid has ids 1 to 3, and X holds 2, 4 and
 * 9. D has two dates and one null, N only nulls, and E holds 5, null and 1, so each expected value
 * can be worked out by hand.
 */
package com.solnolix.ide.plugin.function;

import com.solnolix.ide.plugin.function.view.swing.FunctionDialogSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.swing.text.JTextComponent;

import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * "Calculate Function" (licensed "function": driven through its own action, behind the plugin's
 * check): statistics over grid columns, written to the dialog's result field.
 */
class FunctionPluginTest {
    private FunctionDialogSwing _dialog;

    @BeforeEach
    void open() throws Exception {
        final SqlEditorControllerAdapter grid = sqlEditor("function", "select * from (values"
                + " (1, 2.0, date '2020-01-01', cast(null as date), 5e0), (2, 4.0, date '2020-01-03', cast(null as date),"
                + " cast(null as double)), (3, 9.0, cast(null as date), cast(null as date), 1e0)) as t(id, x, d, n, e)"
                + " order by id");
        // The action gets only the grid's controller adapter; the dialog it opens is then looked
        // up by its class.
        later(() -> new FunctionAction().invokeAction(null, null, null, grid));
        _dialog = window(FunctionDialogSwing.class);
    }

    @AfterEach
    void close() throws Exception {
        click(_dialog, "closefunctiondialog");
    }

    private String calculate(final String executor, final String group, final String function, final String fields)
            throws Exception {
        set(_dialog, "function", executor);
        set(_dialog, group + "function", function);
        set(_dialog, group + "fields", fields);
        click(_dialog, "calculatefunctioncmd");
        onEdt(() -> null);
        return onEdt(() -> ((JTextComponent) find(_dialog, group + "result")).getText());
    }

    @Test
    void numericStatisticsPerColumn() throws Exception {
        // X holds 2, 4 and 9, so the average is 15 / 3 = 5.
        assertEquals("5", calculate("Statistical Numeric Functions", "numeric", "NAvg", "X"));
        // One result per column, comma-joined in the order given: ID sums to 6, X to 15.
        assertEquals("6,15", calculate("Statistical Numeric Functions", "numeric", "NSum", "ID,X"));
        // an empty cell is left out
        assertEquals("6", calculate("Statistical Numeric Functions", "numeric", "NSum", "E"));
        // E without its null is 5 and 1, whose median is (5 + 1) / 2 = 3. X's median, 4, is its
        // middle value.
        assertEquals("3", calculate("Statistical Numeric Functions", "numeric", "NMedian", "E"));
        assertEquals("4", calculate("Statistical Numeric Functions", "numeric", "NMedian", "X"));
        // ID holds 1, 2 and 3, with mean 2 and squared deviations 1, 0 and 1; dividing their sum
        // by n - 1 = 2 gives 1.
        assertEquals("1", calculate("Statistical Numeric Functions", "numeric", "NVariance", "ID"));
    }

    @Test
    void dateStatisticsSkipEmptyValues() throws Exception {
        // D holds 2020-01-01, 2020-01-03 and a null, shown month first. The latest date is the
        // 3rd, and the average of the two dates is the 2nd.
        assertEquals("01/03/2020", calculate("Statistical Date Functions", "date", "DMax", "D"));
        assertEquals("01/02/2020", calculate("Statistical Date Functions", "date", "DAvg", "D"));
    }

    @Test
    void countAndMaxKeepEveryColumnsResult() throws Exception {
        // ID has three values.
        assertEquals("3", calculate("Data Set Functions", "dataset", "Count", "ID"));
        // a column with no value at all gives "Unknown" in its place, after the others
        assertEquals("9,Unknown", calculate("Data Set Functions", "dataset", "Max", "X,N"));
        assertEquals("5", calculate("Data Set Functions", "dataset", "Max", "E"));
    }
}
