package com.solnolix.etl.sql.service;

import com.solnolix.etl.common.DataSet;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What running SQL gave: a text report, the data sets of the result sets (in order, by name) and
 * the exception that stopped it, if any.
 */
public class SqlResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _result;
    private Map<String, DataSet> _dataSets;
    private Exception _exception;

    /**
     * @param result   text report, may be null
     * @param dataSets data sets by name, may be null for none
     */
    public SqlResult(final String result, final Map<String, DataSet> dataSets) {
        _result = result;
        _dataSets = dataSets != null ? dataSets : new LinkedHashMap<String, DataSet>();
    }

    /**
     * @return text report, e.g. "2 rows changed".
     */
    public String getResult() {
        return _result;
    }

    public void setResult(final String value) {
        _result = value;
    }

    /**
     * @return the data sets of the result sets by name, in order; never null.
     */
    public Map<String, DataSet> getDataSets() {
        return _dataSets;
    }

    /**
     * @return the exception that stopped the run, null if it ran through.
     */
    public Exception getException() {
        return _exception;
    }

    public void setException(final Exception value) {
        _exception = value;
    }
}
