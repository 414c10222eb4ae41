package com.solnolix.etl.connector;

import com.solnolix.io.ProducerPackage;

/**
 * One record written by a connector to a streaming transport: the message is the output stream
 * the connector wrote the record to.
 *
 * @param <P> the connector parameters
 */
public abstract class BaseProducerPackage<P extends FileConnectorParams> implements ProducerPackage {
    private P _params;
    private String _uniqueId;
    private String _filter;

    public P getParams() {
        return _params;
    }

    public void setParams(final P value) {
        _params = value;
    }

    /**
     * @return the output stream of the parameters (what the record was written to).
     */
    @Override
    public Object getMessage() {
        return _params != null ? _params.getOutputStream() : null;
    }

    /**
     * @return the unique id of the record, or null.
     */
    @Override
    public String getUniqueId() {
        return _uniqueId;
    }

    public void setUniqueId(final String value) {
        _uniqueId = value;
    }

    /**
     * @return where the transport sends the message (for example a topic), or null for its own.
     */
    @Override
    public String getFilter() {
        return _filter;
    }

    public void setFilter(final String value) {
        _filter = value;
    }
}
