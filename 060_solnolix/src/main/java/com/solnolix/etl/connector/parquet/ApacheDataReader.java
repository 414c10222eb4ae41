package com.solnolix.etl.connector.parquet;

import com.solnolix.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;

/**
 * Class ApacheDataReader uses Apache Avro library to read data from Parquet or Avro files
 */
public class ApacheDataReader {

    private DatumReader<GenericRecord> avroReader = null;
    private DataFileStream<GenericRecord> streamReader = null;
    private ParquetReader<GenericRecord> parquetReader = null;
    private File tempFile = null;

    /**
     * Constructor
     *
     * @param dataFile Data file
     * @param in       Input stream
     * @param params   Parquet connector parameters
     * @throws Exception If an error occurred
     */
    public ApacheDataReader(final File dataFile,
                            InputStream in, final ParquetConnectorParams params) throws Exception {

        switch (params.getFileType()) {
            case PARQUET:

                org.apache.parquet.io.InputFile inputFile = null;

                if (dataFile != null)
                    inputFile = InputFile.nioPathToInputFile(Paths.get(dataFile.getPath()));
                else {
                    try {
                        // Parquet reading needs random access to the file, so a stream input is
                        // first copied to a temporary file in the data folder; close() deletes it.
                        // In this branch `in` must be non-null.
                        tempFile = new File(FileUtils.getTempFileNameInDataFolder(null));
                        FileUtils.copyFile(in, tempFile);
                        inputFile = InputFile.nioPathToInputFile(Paths.get(tempFile.getPath()));
                    } finally {
                        // The stream is fully consumed and closed here even if the copy fails, so
                        // the caller is told not to close it again.
                        in.close();
                        params.setCloseInput(false);
                    }
                }

                // inputFile points either at the given file or at the temporary copy, never at the
                // stream.
                parquetReader = AvroParquetReader
                        .<GenericRecord>builder(inputFile)
                        .withConf(new Configuration())
                        .build();

                break;
            case AVRO:
                avroReader = new GenericDatumReader<>();

                final boolean openedHere = in == null;
                in = in != null ? in : new FileInputStream(dataFile);
                try {
                    streamReader = new DataFileStream<>(in, avroReader);
                } catch (Exception e) {
                    if (openedHere)
                        in.close();
                    throw e;
                }

                params.setInputStream(in);
                params.setCloseInput(true);

                break;
        }
    }

    /**
     * Closes internal readers
     *
     * @throws Exception If an error occurred
     */
    public void close() throws Exception {
        if (tempFile != null)
            tempFile.delete();

        if (streamReader != null)
            streamReader.close();

        if (parquetReader != null)
            parquetReader.close();
    }

    /**
     * Reads generic record
     *
     * @return Generic record or null if there are no more records to read
     * @throws Exception If an error occurred
     */
    public GenericRecord read() throws Exception {
        // Only the Avro path sets streamReader; otherwise the Parquet reader is used, which
        // returns null at the end of the data.
        if (streamReader != null)
            return streamReader.hasNext() ? streamReader.next() : null;

        return parquetReader.read();
    }
}
