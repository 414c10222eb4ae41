package com.solnolix.etl.connector.text;

import com.solnolix.etl.connector.BaseProducerPackage;

/**
 * TextProducerPackage is used to pass the parameters from the producer into the
 * consumer.
 */
public class TextProducerPackage extends BaseProducerPackage<TextConnectorParams> {
    /**
     * Stores the params, unique id and filter on the base package for the consumer to read.
     */
    public TextProducerPackage(final TextConnectorParams params, final String uniqueId, final String filter) {
        setParams(params);
        setUniqueId(uniqueId);
        setFilter(filter);
    }
}
