package com.solnolix.etl.connector;

import com.solnolix.io.SplitProcessor;
import com.solnolix.util.Utils;

import java.util.Properties;

/**
 * Base of the processors that split a file into files of at most a number of records.
 */
public abstract class BaseSplitProcessor implements SplitProcessor {
    /**
     * Property with the most records of one file.
     */
    public static final String MAX_NUMBER_OF_ROWS_PROP = "max.number.of.rows";

    /**
     * Records of one file when the property is not set.
     */
    public static final int DEFAULT_MAX_NUMBER_OF_ROWS = 10000;

    private int _maxNumberOfRows = DEFAULT_MAX_NUMBER_OF_ROWS;

    /**
     * Takes the most records of one file from the properties.
     *
     * @param properties the properties of the split, may be null
     * @param fileName   the name (mask) of the files to split
     */
    @Override
    public void configureSplit(final Properties properties, final String fileName) throws IllegalArgumentException {
        if (properties != null)
            _maxNumberOfRows = Utils.str2Int(properties.getProperty(MAX_NUMBER_OF_ROWS_PROP), _maxNumberOfRows);

        if (_maxNumberOfRows <= 0)
            throw new IllegalArgumentException(MAX_NUMBER_OF_ROWS_PROP + " must be greater than 0");
    }

    /**
     * @return the most records of one file.
     */
    public int getMaxNumberOfRows() {
        return _maxNumberOfRows;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public String getAction() {
        return "split";
    }

    /**
     * Each file is split on its own, so files may be split in parallel.
     */
    @Override
    public boolean supportsParallel() {
        return true;
    }
}
