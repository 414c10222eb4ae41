/*
 * Wraps JSON connector params with an id and a filter, handing each to the base producer package's
 * setters.
 */
package com.solnolix.etl.connector.json;

import com.solnolix.etl.connector.BaseProducerPackage;

public class JsonProducerPackage extends BaseProducerPackage<JsonConnectorParams>
{
    public JsonProducerPackage(JsonConnectorParams params, String id,
                                 String filter)
    {
        setParams(params);
        setUniqueId(id);
        setFilter(filter);
    }
}
