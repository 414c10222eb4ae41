/*
 * Bundles a data set, its driver and the text connector parameters for streaming, using the owner
 * name as the filter. The constructor takes a fixed-length layout from
 * TextConnector.getLengthArray. It builds a CSV format only when a character separator is
 * configured and no lengths were found, so callers must check whether the format is null.
 */
package com.solnolix.etl.connector.text;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.BaseStreamingPackage;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;

/**
 * TextStreamingPackage holds the parameters, the column types and the CSV
 * format used when streaming text data.
 */
public class TextStreamingPackage extends BaseStreamingPackage<TextConnectorParams> {
    private Map<Integer, Boolean> types = new HashMap<Integer, Boolean>();
    private CSVFormat format = null;
    private int [] lengthArray = null;

    public TextStreamingPackage(final DataSet dataSet, final Driver driver,
                                final TextConnectorParams params) {
        setDataSet(dataSet);
        setDriver(driver);
        setParams(params);
        setFilter(dataSet.getOwnerName());

        format = null;
        lengthArray = TextConnector.getLengthArray(params, -1);

        // The format is Excel-based, using the first character of the delimiter and of the
        // separator as quote, and it tolerates unnamed columns.
        if(!Utils.isNothing(params.getCharSeparator()) && (lengthArray == null || lengthArray.length == 0)) {
            format = CSVFormat.EXCEL.withDelimiter(params.getDelimiter().charAt(0))
                    .withQuote(params.getCharSeparator().charAt(0))
                    .withAllowMissingColumnNames(true);
        }
    }

    public int[] getLengthArray()
    {
        return lengthArray;
    }

    /**
     * Returns the live map, so changes that callers make persist in this package.
     */
    public Map<Integer, Boolean> getTypes() {
        return types;
    }

    public CSVFormat getFormat() {
        return format;
    }
}
