package com.solnolix.etl.connector;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.io.StreamingPackage;

/**
 * What a streaming transport needs to hand its messages to a connector: the data set to fill,
 * its driver and the connector parameters. The action and destination name that come with a
 * message are passed on to the parameters, so the add-record callback gets them.
 *
 * @param <P> the connector parameters
 */
public abstract class BaseStreamingPackage<P extends DataSetConnectorParams> implements StreamingPackage {
    private DataSet _dataSet;
    private Driver _driver;
    private P _params;
    private String _filter;

    public DataSet getDataSet() {
        return _dataSet;
    }

    public void setDataSet(final DataSet value) {
        _dataSet = value;
    }

    public Driver getDriver() {
        return _driver;
    }

    public void setDriver(final Driver value) {
        _driver = value;
    }

    public P getParams() {
        return _params;
    }

    public void setParams(final P value) {
        _params = value;
    }

    /**
     * @return what the transport reads (for example a topic), or null for the transport's own.
     */
    @Override
    public String getFilter() {
        return _filter;
    }

    public void setFilter(final String value) {
        _filter = value;
    }

    /**
     * @return the most records to read; negative for no limit.
     */
    @Override
    public int getMaxRows() {
        return _params != null ? _params.getMaxRows() : -1;
    }

    /**
     * @return true if the records read go on to a destination (an add-record callback is set).
     */
    @Override
    public boolean hasDestination() {
        return _params != null && _params.getAddRecordCallback() != null;
    }

    @Override
    public void setCrudAction(final String crudAction) {
        if (_params != null)
            _params.setCrudAction(crudAction);
    }

    @Override
    public void setTarget(final String name) {
        if (_params != null)
            _params.setTarget(name);
    }

    /**
     * @return the name of the data set.
     */
    @Override
    public String getName() {
        return _dataSet != null ? _dataSet.getName() : null;
    }

    @Override
    public boolean isFireListeners() {
        return _params != null && _params.isFireListenetersOnAddRecord();
    }

    @Override
    public void setFireListeners(final boolean fireListeners) {
        if (_params != null)
            _params.setFireListenetersOnAddRecord(fireListeners);
    }
}
