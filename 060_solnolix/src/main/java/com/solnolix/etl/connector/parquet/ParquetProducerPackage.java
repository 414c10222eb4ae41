/*
 * Bundles connector params, a unique id and a filter into a producer package through the inherited
 * setters; the constructor does nothing else.
 */
package com.solnolix.etl.connector.parquet;

import com.solnolix.etl.connector.BaseProducerPackage;

/**
 * Class ParquetProducerPackage holds producer parameters
 */
public class ParquetProducerPackage extends BaseProducerPackage<ParquetConnectorParams> {

    public ParquetProducerPackage(final ParquetConnectorParams params,
                                 final String uniqueId,
                                 final String filter) {
        setParams(params);
        setUniqueId(uniqueId);
        setFilter(filter);
    }
}
