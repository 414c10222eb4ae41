package com.solnolix.etl.aliasreader;

import com.solnolix.ext.loader.SelectUnit;

/**
 * Loads the alias readers found under com.solnolix.etl.aliasreader.
 */
public class AliasReaderUnit extends SelectUnit<AliasReader> {
    public AliasReaderUnit() {
        super(AliasReader.class, "com.solnolix.etl.aliasreader");
    }
}
