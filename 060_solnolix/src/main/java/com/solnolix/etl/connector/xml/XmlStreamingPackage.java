/*
 * Bundles a data set, a driver and XML connector parameters into one streaming package, and takes
 * its filter from the data set's owner name.
 */
package com.solnolix.etl.connector.xml;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.BaseStreamingPackage;
import com.solnolix.etl.driver.Driver;

public class XmlStreamingPackage extends BaseStreamingPackage<XmlObjectConnectorParams> {
    public XmlStreamingPackage(final DataSet dataSet,
                               final Driver driver,
                               final XmlObjectConnectorParams xmlObjectConnectorParams) {
        setDataSet(dataSet);
        setDriver(driver);
        setParams(xmlObjectConnectorParams);

        // dataSet must not be null, because its owner name is read here.
        setFilter(dataSet.getOwnerName());
    }

}
