package com.solnolix.config;

/**
 * Object that a running ETL process attaches to its thread, so code deep in a transport (a logger,
 * an executor provider or a throttling storage) can reach it through SystemConfig.
 */
public class EtlThreadContext {
    private final Object _data;

    public EtlThreadContext(final Object data) {
        _data = data;
    }

    /**
     * @return the attached object, may be null.
     */
    public Object getData() {
        return _data;
    }
}
