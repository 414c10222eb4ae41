package com.solnolix.etl.connector.text;

import com.solnolix.etl.connector.BaseProducerPackage;

/**
 * KeyValueProducerPackage is used to pass the parameters from the producer into
 * the consumer.
 */
public class KeyValueProducerPackage extends BaseProducerPackage<KeyValueConnectorParams> {
    /**
     * Stores the params, unique id and filter on the base package for the consumer to read.
     */
    public KeyValueProducerPackage(final KeyValueConnectorParams params, final String uniqueId, final String filter) {
        setParams(params);
        setUniqueId(uniqueId);
        setFilter(filter);
    }
}
