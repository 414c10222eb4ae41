package com.solnolix.etl.core.engine;

/**
 * A source of a scenario: it extracts a data set with SQL through a JDBC connection or with a
 * connector (reader) through the connection's transport.
 */
public class Source extends Block {
    private int _limit = -1;
    private int _fetchSize = 0;
    private boolean _extracted;

    /**
     * @return the JDBC fetch size, 0 for the driver's default.
     */
    public int getFetchSize() {
        return _fetchSize;
    }

    /**
     * @return maximum number of records to extract, -1 for no limit.
     */
    public int getLimit() {
        return _limit;
    }

    /**
     * @return true once the data set was extracted in this run.
     */
    public boolean isExtracted() {
        return _extracted;
    }

    public void setExtracted(boolean value) {
        _extracted = value;
    }

    public void setFetchSize(int value) {
        _fetchSize = value;
    }

    public void setLimit(int value) {
        _limit = value;
    }
}
