package com.solnolix.etl.common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One row of a {@link DataSet}: the values in the order of the data set's fields, plus data a
 * connector keeps with the row (a key name, a nested data set), the target the row goes to and
 * an id of the row.
 */
public class DataSetRecord extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    private Object _data;
    private String _target;
    private String _uniqueId;

    /**
     * Creates an empty row.
     */
    public DataSetRecord() {
    }

    /**
     * Creates a row holding the values.
     */
    public DataSetRecord(final Collection<?> values) {
        super(values);
    }

    /**
     * @return the data kept with the row, or null.
     */
    public Object getData() {
        return _data;
    }

    public void setData(final Object value) {
        _data = value;
    }

    /**
     * @return where the row goes (e.g. a table or topic), or null for the data set's own target.
     */
    public String getTarget() {
        return _target;
    }

    public void setTarget(final String value) {
        _target = value;
    }

    /**
     * @return the id of the row, or null.
     */
    public String getUniqueId() {
        return _uniqueId;
    }

    public void setUniqueId(final String value) {
        _uniqueId = value;
    }

    /**
     * Adds nulls until the row holds at least size values.
     */
    public void normalize(final int size) {
        ensureCapacity(size);

        while (size() < size)
            add(null);
    }

    /**
     * @return a copy of the row with the same values and data.
     */
    public DataSetRecord copy() {
        final DataSetRecord record = new DataSetRecord(this);

        record._data = _data;
        record._target = _target;
        record._uniqueId = _uniqueId;

        return record;
    }
}
