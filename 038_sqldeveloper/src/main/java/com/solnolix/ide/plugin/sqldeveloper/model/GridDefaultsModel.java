package com.solnolix.ide.plugin.sqldeveloper.model;

import com.solnolix.ide.plugin.sqldeveloper.config.SqlEditorConfig;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;

/**
 * Grid parameters model.
 * <p/>
 */
public class GridDefaultsModel extends ModelImpl {

    /**
     * Max number of rows.
     */
    public static final String MAX_NUMBER_OF_ROWS = "maxnumberofrows";

    /**
     * Rows per Page.
     */
    public static final String ROWS_PER_PAGE = "rowsperpage";

    /**
     * Columns per Row.
     */
    public static final String COLS_PER_ROW = "colsperrow";

    /**
     * Max column width.
     */
    public static final String MAX_COL_WIDTH = "maxcolwidth";

    /**
     * Auto commit attribute.
     */
    public static final String AUTO_COMMIT = "autocommit";

    /**
     * Close on commit or rollback attribute.
     */
    public static final String CLOSE_ON_COMMIT = "closeoncommit";

    /**
     * Default constructor.
     */
    public GridDefaultsModel() {

    }

    /**
     * Creates new instance of the grid parameters model.
     *
     * @param maxRows
     *            max number of rows to fetch.
     * @param rowsPerPage
     *            rows per page.
     * @param colsPerRow
     *            columns per row.
     * @param maxColWidth
     *            max column width.
     */
    public GridDefaultsModel(int maxRows, int rowsPerPage, int colsPerRow,
                             int maxColWidth) {
        // The int arguments are autoboxed to Integer, so the Number getters return Integer values
        // for a model built here. The default constructor sets no attributes at all.
        setMaxRows(maxRows);
        setRowsPerPage(rowsPerPage);
        setColsPerRow(colsPerRow);
        setMaxColWidth(maxColWidth);
        // Auto commit and close-on-commit are not constructor arguments. They are read from
        // SqlEditorConfig once, when the model is built, and stay as read unless the setters are
        // called.
        setAutoCommit(SqlEditorConfig.isAutoCommit());
        setCloseOnCommit(SqlEditorConfig.isCloseOnCommit());
    }

    /**
     * Returns max number of rows.
     *
     * @return max number of rows.
     */
    @Getter(name = GridDefaultsModel.MAX_NUMBER_OF_ROWS)
    public Number getMaxRows() {
        // The same key constant names both the @Getter and the @Setter, so both must stay in step.
        // A value of another type stored under this key fails this cast with ClassCastException.
        return (Number) getAttributeValue(GridDefaultsModel.MAX_NUMBER_OF_ROWS);
    }

    /**
     * Returns rows per page.
     *
     * @return rows per page.
     */
    @Getter(name = GridDefaultsModel.ROWS_PER_PAGE)
    public Number getRowsPerPage() {
        return (Number) getAttributeValue(GridDefaultsModel.ROWS_PER_PAGE);
    }

    /**
     * Returns columns per row.
     *
     * @return columns per row.
     */
    @Getter(name = GridDefaultsModel.COLS_PER_ROW)
    public Number getColsPerRow() {
        return (Number) getAttributeValue(GridDefaultsModel.COLS_PER_ROW);
    }

    /**
     * Returns Max column width.
     *
     * @return max column width.
     */
    @Getter(name = GridDefaultsModel.MAX_COL_WIDTH)
    public Number getMaxColWidth() {
        return (Number) getAttributeValue(GridDefaultsModel.MAX_COL_WIDTH);
    }

    /**
     * Returns true if auto commit turned on.
     *
     * @return true if auto commit turned on.
     */
    @Getter(name = GridDefaultsModel.AUTO_COMMIT)
    public Boolean isAutoCommit() {
        // Returns the Boolean wrapper, not a primitive, so callers that unbox it take the stored
        // object as it is.
        return (Boolean) getAttributeValue(GridDefaultsModel.AUTO_COMMIT);
    }

    /**
     * Returns true if the connection must be closed on commit or rollback.
     *
     * @return true if the connection must be closed on commit or rollback.
     */
    @Getter(name = GridDefaultsModel.CLOSE_ON_COMMIT)
    public Boolean isCloseOnCommit() {
        return (Boolean) getAttributeValue(GridDefaultsModel.CLOSE_ON_COMMIT);
    }

    /**
     * Sets auto commit.
     *
     * @param value
     *            true to turn autocommit on, false otherwise.
     */
    @Setter(name = GridDefaultsModel.AUTO_COMMIT)
    public void setAutoCommit(Boolean value) {
        // Stores the flag under the same key that isAutoCommit reads. Changing the constant's
        // string changes the key on both sides.
        setAttributeValue(GridDefaultsModel.AUTO_COMMIT, value);
    }

    /**
     * Sets close connection on commit or rollback.
     *
     * @param value
     *            true to close the connection on commit or rollback, false
     *            otherwise.
     */
    @Setter(name = GridDefaultsModel.CLOSE_ON_COMMIT)
    public void setCloseOnCommit(Boolean value) {
        setAttributeValue(GridDefaultsModel.CLOSE_ON_COMMIT, value);
    }

    /**
     * Sets columns per row.
     *
     * @param value
     *            columns per row.
     */
    @Setter(name = GridDefaultsModel.COLS_PER_ROW)
    public void setColsPerRow(Number value) {
        setAttributeValue(GridDefaultsModel.COLS_PER_ROW, value);
    }

    /**
     * Sets max column width.
     *
     * @param value
     *            max column width.
     */
    @Setter(name = GridDefaultsModel.MAX_COL_WIDTH)
    public void setMaxColWidth(Number value) {
        setAttributeValue(GridDefaultsModel.MAX_COL_WIDTH, value);
    }

    /**
     * Sets max number of rows to fetch.
     *
     * @param value
     *            max number of rows to fetch.
     */
    @Setter(name = GridDefaultsModel.MAX_NUMBER_OF_ROWS)
    public void setMaxRows(Number value) {
        setAttributeValue(GridDefaultsModel.MAX_NUMBER_OF_ROWS, value);
    }

    /**
     * Sets rows per page.
     *
     * @param value
     *            rows per page.
     */
    @Setter(name = GridDefaultsModel.ROWS_PER_PAGE)
    public void setRowsPerPage(Number value) {
        setAttributeValue(GridDefaultsModel.ROWS_PER_PAGE, value);
    }
}
