package com.solnolix.etl.metadata;

import com.solnolix.ext.loader.SelectUnit;

/**
 * Loads the metadata classes found under com.solnolix.etl.metadata.
 */
public class MetadataUnit extends SelectUnit<Metadata> {
    public MetadataUnit() {
        super(Metadata.class, "com.solnolix.etl.metadata");
    }
}
