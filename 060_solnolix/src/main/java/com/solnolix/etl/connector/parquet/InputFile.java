package com.solnolix.etl.connector.parquet;

import java.nio.file.Path;

import org.apache.parquet.io.LocalInputFile;

/**
 * Makes Parquet input files for local files, with no Hadoop file system in between.
 */
public final class InputFile {
    private InputFile() {
    }

    /**
     * @param path a local Parquet file
     * @return a Parquet input file that reads it
     */
    public static org.apache.parquet.io.InputFile nioPathToInputFile(final Path path) {
        return new LocalInputFile(path);
    }
}
