package com.solnolix.ide.widget.datasetviewer.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.widget.datasetviewer.config.DataSetViewerConfig;
import com.solnolix.ide.widget.datasetviewer.controller.DataSetViewerControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableModel;
import com.solnolix.ide.widget.datasetviewer.view.DataSetViewer;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.swing.table.TTable;
import com.solnolix.util.DataSetRowSorter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table in a scroll pane. Made with a table, it only shows that table. Made without one, it is
 * the grid of a data set: its own table shows a {@link DataSetTableModel}, rows sorted by the data
 * set's raw values when a column header is clicked, and columns as wide as their content up to the
 * maximum column width. Rows and columns given to and returned by the {@link DataSetTable} methods
 * are model indexes.
 */
public class DataSetViewerSwing extends JPanel implements DataSetViewer, DataSetTable {
    private static final long serialVersionUID = 1L;

    /**
     * Rows looked at to size a column.
     */
    private static final int ROWS_TO_MEASURE = 100;

    private final TTable _table;

    /**
     * Keeps the table's row sorter on the data set of the model shown.
     */
    private final TableModelListener _modelListener = new TableModelListener() {
        @Override
        public void tableChanged(final TableModelEvent e) {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
                updateRowSorter();
        }
    };

    /**
     * Makes the grid of a data set, empty until a data set is shown.
     *
     * @param flat true for no border around the grid (inside a tab or a split pane)
     */
    public DataSetViewerSwing(final boolean flat) {
        this(new TTable(), flat);

        _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        _table.setCellSelectionEnabled(true);
        _table.addPropertyChangeListener("model", e -> {
            if (e.getOldValue() instanceof TableModel)
                ((TableModel) e.getOldValue()).removeTableModelListener(_modelListener);

            if (e.getNewValue() instanceof DataSetTableModel)
                ((TableModel) e.getNewValue()).addTableModelListener(_modelListener);

            updateRowSorter();
        });
        _table.setModel(new DataSetTableModel());
    }

    /**
     * Shows the table in a scroll pane.
     *
     * @param table the table
     * @param flat  true for no border around the table
     */
    public DataSetViewerSwing(final TTable table, final boolean flat) {
        super(new BorderLayout());

        _table = table;

        final JScrollPane scrollPane = new JScrollPane(table);

        if (flat)
            scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * @return an adapter that initialises this viewer
     */
    @Override
    public DataSetViewerControllerAdapter createControllerAdapter() {
        final DataSetViewerControllerAdapter adapter = new DataSetViewerControllerAdapter();

        adapter.setDataSetViewer(this);

        return adapter;
    }

    @Override
    public DataSet getDataSet() {
        return _table.getModel() instanceof DataSetTableModel ? ((DataSetTableModel) _table.getModel()).getDataSet()
                : null;
    }

    @Override
    public DataSetRowSorter getDataSetRowSorter() {
        return _table.getDataSetRowSorter();
    }

    @Override
    public Driver getDriver() {
        return getDataSet() != null ? getDataSet().getDriver() : null;
    }

    @Override
    public int getSelectedColumn() {
        final int col = _table.getSelectedColumn();

        return col < 0 ? -1 : _table.convertColumnIndexToModel(col);
    }

    /**
     * @return the selected rows and columns as a data set; all of it without a selection
     */
    @Override
    public DataSet getSelectedDataSet() {
        return _table.getModel() instanceof DataSetTableModel
                ? ((DataSetTableModel) _table.getModel()).getSelectedDataSet(_table.getSelected()) : null;
    }

    @Override
    public int getSelectedRow() {
        final int row = _table.getSelectedRow();

        return row < 0 ? -1 : _table.convertRowIndexToModel(row);
    }

    /**
     * @return the table shown
     */
    public TTable getTable() {
        return _table;
    }

    @Override
    public TableModel getTableModel() {
        return _table.getModel();
    }

    @Override
    public String getTableName() {
        return getDataSet() != null ? getDataSet().getName() : null;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        return _table.getModel().getValueAt(row, column);
    }

    /**
     * Shows the model with the stored grid defaults.
     */
    @Override
    public void init(final DataSetTableModel model) {
        init(model, getIntProperty(DataSetViewerConfig.MAX_COL_LENGTH_PROP, DataSetViewerConfig.DEF_MAX_COL_LENGTH));
    }

    /**
     * Shows the model with the stored columns per row and rows per page.
     *
     * @param colWidth maximum column width in characters
     */
    @Override
    public void init(final DataSetTableModel model, final int colWidth) {
        init(model, getIntProperty(DataSetViewerConfig.COLS_PER_ROW_PROP, DataSetViewerConfig.DEF_MAX_COLS_PER_ROW),
                getIntProperty(DataSetViewerConfig.ROWS_PER_PAGE_PROP, DataSetViewerConfig.DEF_MAX_ROWS_PER_PAGE),
                colWidth);
    }

    /**
     * Shows the model and sizes the grid.
     *
     * @param horizontalExtent columns the grid wants to show without scrolling (0 or less: all)
     * @param verticalExtent   rows the grid wants to show without scrolling (0 or less: all)
     * @param colWidth         maximum column width in characters (0 or less: no maximum)
     */
    @Override
    public void init(final DataSetTableModel model, final int horizontalExtent, final int verticalExtent,
                     final int colWidth) {
        _table.setModel(model);

        final FontMetrics metrics = _table.getFontMetrics(_table.getFont());
        final int maxWidth = colWidth > 0 ? colWidth * metrics.charWidth('0') + 8 : Integer.MAX_VALUE;

        int width = 0;

        for (int col = 0; col < _table.getColumnCount(); col++) {
            final TableColumn column = _table.getColumnModel().getColumn(col);
            final int colPrefWidth = Math.min(maxWidth, getContentWidth(col));

            column.setPreferredWidth(colPrefWidth);

            if (horizontalExtent <= 0 || col < horizontalExtent)
                width += colPrefWidth;
        }

        final int rows = verticalExtent > 0 ? Math.min(verticalExtent, _table.getRowCount()) : _table.getRowCount();

        _table.setPreferredScrollableViewportSize(
                new Dimension(width, Math.max(1, rows) * _table.getRowHeight()));

        revalidate();
        repaint();
    }

    @Override
    public void setDataSet(final DataSet dataSet) {
        if (_table.getModel() instanceof DataSetTableModel)
            ((DataSetTableModel) _table.getModel()).setDataSet(dataSet);
    }

    @Override
    public void setSelectedCell(final int row, final int column) {
        _table.setSelectedCell(toViewRow(row), column < 0 || column >= _table.getModel().getColumnCount() ? -1
                : _table.convertColumnIndexToView(column));
    }

    @Override
    public void setSelectedRow(final int row) {
        _table.setSelectedRow(toViewRow(row));
    }

    /**
     * Shows the data set with the stored grid defaults.
     *
     * @param dataSet the data set, may be null for an empty grid
     */
    public void update(final DataSet dataSet) {
        final DataSetTableModel model = new DataSetTableModel();

        model.setDataSet(dataSet);

        init(model);
    }

    /**
     * @return the width the header and the first rows of the column need
     */
    private int getContentWidth(final int col) {
        final TableColumn column = _table.getColumnModel().getColumn(col);

        TableCellRenderer renderer = column.getHeaderRenderer();

        if (renderer == null && _table.getTableHeader() != null)
            renderer = _table.getTableHeader().getDefaultRenderer();

        int width = 20;

        if (renderer != null)
            width = Math.max(width, renderer.getTableCellRendererComponent(_table, column.getHeaderValue(),
                    false, false, -1, col).getPreferredSize().width);

        for (int row = 0; row < Math.min(ROWS_TO_MEASURE, _table.getRowCount()); row++) {
            final Component cell = _table.prepareRenderer(_table.getCellRenderer(row, col), row, col);

            width = Math.max(width, cell.getPreferredSize().width);
        }

        return width + _table.getIntercellSpacing().width + 8;
    }

    private static int getIntProperty(final String name, final int def) {
        return StorageManager.instance().getIntProperty(name, def);
    }

    private int toViewRow(final int row) {
        return row < 0 || row >= _table.getModel().getRowCount() ? -1 : _table.convertRowIndexToView(row);
    }

    /**
     * The grid's rows are sorted by the sorter of the data set shown.
     */
    private void updateRowSorter() {
        final DataSet dataSet = getDataSet();

        _table.setRowSorter(dataSet != null ? dataSet.getRowSorter() : null);
    }
}
