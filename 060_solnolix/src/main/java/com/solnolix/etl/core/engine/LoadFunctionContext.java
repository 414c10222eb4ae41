package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.Variable;

/**
 * What a load function (see DefFunctions) works with: the destination, the variable it computes,
 * the record being loaded and whether it runs before or after the record is written.
 */
public class LoadFunctionContext {
    /**
     * Scopes: before the record is written, after it is written.
     */
    public static final int BEFORE_SCOPE = 2;
    public static final int AFTER_SCOPE = 4;

    private final Destination _destination;
    private final Variable _variable;
    private final DataSetRecord _currentRecord;
    private final long _row;
    private final int _scope;
    private final boolean _fromCursor;

    /**
     * @param row        index of the record in the data set, -1 if it has none
     * @param fromCursor true if the record comes from a cursor that already holds the values
     */
    public LoadFunctionContext(Destination destination, Variable variable, DataSetRecord currentRecord,
                               long row, int scope, boolean fromCursor) {
        _destination = destination;
        _variable = variable;
        _currentRecord = currentRecord;
        _row = row;
        _scope = scope;
        _fromCursor = fromCursor;
    }

    public DataSetRecord getCurrentRecord() {
        return _currentRecord;
    }

    public Destination getDestination() {
        return _destination;
    }

    public long getRow() {
        return _row;
    }

    public int getScope() {
        return _scope;
    }

    public Variable getVariable() {
        return _variable;
    }

    public boolean isFromCursor() {
        return _fromCursor;
    }
}
