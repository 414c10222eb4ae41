package com.solnolix.etl.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rows of a {@link DataSet}, in order.
 */
public class DataSetData extends ArrayList<DataSetRecord> {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty list of rows.
     */
    public DataSetData() {
    }

    /**
     * Creates a list holding the rows.
     */
    public DataSetData(final Collection<DataSetRecord> records) {
        super(records);
    }

    /**
     * @return the rows (this list).
     */
    public List<DataSetRecord> getData() {
        return this;
    }
}
