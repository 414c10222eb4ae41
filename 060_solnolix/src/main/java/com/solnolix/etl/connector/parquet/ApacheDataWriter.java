package com.solnolix.etl.connector.parquet;

import com.solnolix.util.FileUtils;
import com.solnolix.util.IOUtils;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;

/**
 * Class ApacheDataWriter uses Apache Avro library to write data into Parquet or Avro files
 */
public class ApacheDataWriter {

    private ParquetWriter<GenericRecord> parquetWriter = null;
    private DataFileWriter<GenericRecord> avroWriter = null;
    private Schema schema = null;
    private File tempFile = null;
    private OutputStream stream = null;

    /**
     * Constructor
     *
     * @param params Parquet connector parameters
     * @param file   Data file
     * @throws Exception If an error occurred
     */
    public ApacheDataWriter(final ParquetConnectorParams params, final File file) throws Exception {

        // Both file types need the schema, so params.getSchema() must hold a valid Avro schema in
        // JSON form.
        schema = Schema.parse(params.getSchema());

        switch (params.getFileType()) {
            case PARQUET:

                org.apache.parquet.io.OutputFile outputFile = null;

                // With a target file, Parquet writes to it directly and no output stream is
                // involved, so params is told not to close one and its stream is cleared.
                if (file != null) {
                    outputFile = OutputFile.nioPathToOutputFile(Paths.get(file.getPath()));
                    params.setCloseOutput(false);
                    params.setOutputStream(null);
                } else {
                    // Without a file, Parquet writes to a temporary file and the caller's output
                    // stream is filled from it in close(); the caller then closes that stream.
                    tempFile = new File(FileUtils.getTempFileNameInDataFolder(null));
                    outputFile = OutputFile.nioPathToOutputFile(Paths.get(tempFile.getPath()));
                    stream = params.getOutputStream();
                    params.setCloseOutput(true);
                }

                parquetWriter = AvroParquetWriter
                        .<GenericRecord>builder(outputFile)
                        .withSchema(schema)
                        .withConf(new Configuration())
                        .withCompressionCodec(params.getCompressionCodec())
                        .build();

                break;
            case AVRO:
                // Avro writes straight to the caller's stream, or to a new stream on the file. The
                // stream is stored back in params with closeOutput true, so the params owner
                // closes it.
                stream = params.getOutputStream() != null
                        ? params.getOutputStream()
                        : new FileOutputStream(file);

                params.setCloseOutput(true);
                params.setOutputStream(stream);

                avroWriter = new DataFileWriter<>(new GenericDatumWriter<>(schema));

                // The codec has to be set before create() writes the header. An unknown name falls
                // back to the null codec in getCodecFactory().
                if (!Utils.isNothing(params.getCodec())) {
                    avroWriter.setCodec(params.getCodecFactory());
                }

                avroWriter = avroWriter.create(schema, stream);

                break;
        }
    }

    /**
     * Gets schema associated with the incoming records
     *
     * @return Schema associated with the incoming records
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * Closes internal writers
     *
     * @throws Exception If an error occurred
     */
    public void close() throws Exception {
        if (avroWriter != null) {
            avroWriter.flush();
            avroWriter.close();
        }

        // The Parquet writer is closed first so the file is complete before it is copied to the
        // output stream.
        if (parquetWriter != null) {
            parquetWriter.close();

            if (tempFile != null) {
                // When no output stream was supplied, nothing is copied and the temporary file is
                // just deleted.
                if (stream != null) {
                    try (InputStream is = new FileInputStream(tempFile.getPath())) {
                        IOUtils.copy(is, stream);
                    }
                }

                tempFile.delete();
            }
        }
    }

    /**
     * Writes item to the underline file system
     *
     * @param item that needs to be written into the data storage
     * @throws Exception If an error occurred
     */
    public void write(final GenericRecord item) throws Exception {
        // Exactly one writer is created by the constructor, depending on the file type.
        if (avroWriter != null)
            avroWriter.append(item);
        else if (parquetWriter != null)
            parquetWriter.write(item);
    }
}
