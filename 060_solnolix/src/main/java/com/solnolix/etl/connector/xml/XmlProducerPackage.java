package com.solnolix.etl.connector.xml;

import com.solnolix.etl.connector.BaseProducerPackage;

/**
 * XML specific producer package.
 */
public class XmlProducerPackage
        extends BaseProducerPackage<XmlObjectConnectorParams> {
    /**
     * Constructor.
     *
     * @param params   params for this package
     * @param uniqueId unique ID that will be assigned to the package
     * @param filter   if any filtering should be applied
     */
    public XmlProducerPackage(final XmlObjectConnectorParams params,
                              final String uniqueId, final String filter) {
        // The params object goes to the base setter as it is. The params class warns that its
        // state is not thread safe, so hand a copy() to a package used on another thread.
        setParams(params);
        setUniqueId(uniqueId);
        setFilter(filter);
    }
}
