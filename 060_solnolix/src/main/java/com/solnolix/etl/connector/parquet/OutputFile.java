package com.solnolix.etl.connector.parquet;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * A Parquet output file on a local file, with no Hadoop file system in between. Like the other file
 * connectors, writing replaces a file already there.
 */
public final class OutputFile implements org.apache.parquet.io.OutputFile {
    private final LocalOutputFile _file;

    private OutputFile(final Path path) {
        _file = new LocalOutputFile(path);
    }

    /**
     * @param path the local file to write
     * @return a Parquet output file that writes it
     */
    public static org.apache.parquet.io.OutputFile nioPathToOutputFile(final Path path) {
        return new OutputFile(path);
    }

    /**
     * Creates the file, replacing one already there.
     */
    @Override
    public PositionOutputStream create(final long blockSizeHint) throws IOException {
        return _file.createOrOverwrite(blockSizeHint);
    }

    @Override
    public PositionOutputStream createOrOverwrite(final long blockSizeHint) throws IOException {
        return _file.createOrOverwrite(blockSizeHint);
    }

    @Override
    public boolean supportsBlockSize() {
        return _file.supportsBlockSize();
    }

    @Override
    public long defaultBlockSize() {
        return _file.defaultBlockSize();
    }

    @Override
    public String getPath() {
        return _file.getPath();
    }
}
