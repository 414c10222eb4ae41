/*
 * Turns one byte-array message into an Avro GenericRecord, in a mode chosen once by the
 * constructor. If the params' properties set kafka.value.deserializer to the record marker string,
 * each message is a bare binary-encoded record read with the schema from the params. Otherwise
 * each message is a whole Avro container file whose embedded schema is used. Any file type other
 * than AVRO makes the constructor throw.
 */
package com.solnolix.etl.connector.parquet;

import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;

/**
 * Class ApacheDeserializer deserialize Avro record
 */
public class ApacheDeserializer {

    private static final String VALUE_DESERIALIZER_PROP = "kafka.value.deserializer";
    private static final String AVRO_RECORD_DEF = "Avro record (requires schema)";

    private Schema schema = null;

    /**
     * Internal data reader
     */
    private DatumReader<GenericRecord> datumReader = null;

    /**
     * If true mean it is a single record streaming (as opposite to the complete file streaming)
     */
    private boolean isRecordStreaming = false;

    /**
     * Constructor
     *
     * @param streamingPackage Streaming package
     * @throws Exception If an error occurred
     */
    public ApacheDeserializer(final ParquetStreamingPackage streamingPackage)
            throws Exception {
        final ParquetConnectorParams params = streamingPackage.getParams();

        final Properties properties = Utils.getProperties(params.getProperties());

        // A null properties object, a missing key or any other deserializer value selects
        // container mode.
        isRecordStreaming = properties != null && AVRO_RECORD_DEF.equals(properties.getProperty(VALUE_DESERIALIZER_PROP));

        if (ParquetConnectorParams.ApacheFileType.AVRO == params.getFileType()) {
            if (isRecordStreaming) {
                // Record mode needs the schema text from the params, because a bare binary record
                // carries no schema of its own.
                schema = Schema.parse(params.getSchema());
                datumReader = new GenericDatumReader<>(schema);
            } else
                datumReader = new GenericDatumReader<>();
        } else
            throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Deserialize Avro record
     *
     * @param message Avro record represented as a byte array
     * @return Deserialized Avro record
     */
    public GenericRecord deserialize(final Object message) throws Exception {
        if (datumReader != null) {
            if (isRecordStreaming) {
                // The message must be a byte[], or the cast throws ClassCastException; passing
                // null makes the factory create a new decoder for each call.
                final Decoder decoder = DecoderFactory.get().binaryDecoder((byte[]) message, null);
                return datumReader.read(null, decoder);
            } else {
                try (final ByteArrayInputStream stream =
                             new ByteArrayInputStream((byte[]) message);
                     final DataFileStream<GenericRecord> streamReader =
                             new DataFileStream<>(stream, datumReader)) {

                    // Only the first record of the container is returned; a container with no
                    // records yields null.
                    return streamReader.hasNext() ? streamReader.next() : null;
                }
            }
        }
        return null;
    }

    public void close() {
    }
}
