package com.solnolix.etl.driver;

/**
 * The driver used for files and other connections read through a connector: the ANSI type names
 * of SimpleDriver describe the columns; the files are browsed with DefaultFileMetadata.
 */
public class GenericFileDriver extends SimpleDriver {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Generic File";
    }

    /**
     * @return the default file metadata class.
     */
    @Override
    public String getMetadataClassName() {
        return "com.solnolix.etl.metadata.DefaultFileMetadata";
    }

    /**
     * Files have no indexes.
     */
    @Override
    public boolean supportsIndexes() {
        return false;
    }

    /**
     * Files are not read with SQL, so there is no row limit clause.
     */
    @Override
    public String getTopTrailClause(final int top) {
        return null;
    }
}
