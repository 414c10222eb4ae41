package com.solnolix.ide.plugin.tablesearch.controller;

import com.solnolix.ide.plugin.tablesearch.model.TableFilter;
import com.solnolix.ide.plugin.tablesearch.view.TableSearchDialogView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.ui.common.Table;
import com.solnolix.util.Utils;

/**
 * TableSearchDialogControllerAdapter connects TableSearch view with a model and
 * controller.
 */
public class TableSearchDialogControllerAdapter extends ControllerAdapterImpl {
    public static final String TABLE_SEARCH_CMD = "tablesearch";
    public static final String CLOSE_TABLE_SEARCH_CMD = "closetablesearch";

    private TableSearchDialogView _dialog;
    private Table _table;

    /**
     * The wrapper is built from the class.
     */
    private PojoWrapper<TableFilter> _model = new PojoWrapper(TableFilter.class);

    /**
     * Closes search dialog
     *
     * @param controller {@link Controller}
     * @param source     {@link Object}
     * @param actionName {@link String}
     * @return true if complete
     */
    @ViewAction(name = CLOSE_TABLE_SEARCH_CMD)
    public boolean discard(final Controller controller,
                           final Object source,
                           final String actionName) {
        // init must have run before either view action, because both use _dialog.
        _dialog.dispose();

        return true;
    }

    public TableFilter getFilter() {
        return _model.getPojo();
    }

    /**
     * {@inheritDoc}
     */
    public Model getModel() {
        return _model;
    }

    /**
     * Initializes table search controller.
     *
     * @param dialog {@link TableSearchDialogView}
     * @param table  {@link Table}
     */
    public void init(final TableSearchDialogView dialog, final Table table) {
        _dialog = dialog;
        _table = table;
    }

    /**
     * Searches text inside the table.
     *
     * @param controller {@link Controller}
     * @param source     {@link Object}
     * @param actionName {@link String}
     * @return true if complete
     */
    @ViewAction(name = TABLE_SEARCH_CMD)
    public boolean search(final Controller controller,
                          final Object source,
                          final String actionName) {
        TableFilter filter = getFilter();

        int rowCount = _table.getTableModel().getRowCount();
        int colCount = _table.getTableModel().getColumnCount();

        // With an empty search string or an empty table, nothing happens and the dialog stays
        // open.
        if (Utils.isNothing(filter.getSearchStr()) || rowCount == 0 || colCount == 0)
            return true;

        int selRow = _table.getSelectedRow();
        int selCol = _table.getSelectedColumn();

        // Unless searching from the start, the scan resumes on the selected row just after the
        // selected column, so repeating the search moves to the next match. For example, with
        // selection (2,3) in a 5-column table, cell (2,4) is checked first, then (3,0). With no
        // selection (-1,-1) the scan starts at the first cell.
        int startRow = filter.isSearchFromStart() ? 0 : Math.max(selRow, 0);

        // The scan is row by row and does not wrap around to the top.
        for (int row = startRow; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (!filter.isSearchFromStart() && row == startRow && col <= selCol)
                    continue;

                Object val = _table.getValueAt(row, col);

                // Null cells are skipped, and other values are compared through toString.
                if (val != null && filter.isFound(val.toString())) {
                    _table.setSelectedCell(row, col);

                    return true;
                }
            }
        }

        // When there is no further match, the dialog closes and the selection is left unchanged.
        _dialog.dispose();

        return true;
    }
}
