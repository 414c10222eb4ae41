/*
 * Tests two Mongo transports against an in-memory mongo-java-server bound to a free port, which is
 * shut down in a finally block whatever the outcome. The first test copies a one-row H2 table into
 * a collection, checks the stored document directly with the MongoDB driver, and then copies the
 * collection into a second H2 database. The second test hands a streaming connection to
 * IoScenarios.roundTrip and then counts the documents in the collection.
 */
package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Documents in MongoDB (mongo-java-server in the test) through the MongoProcessor transport: a
 * record is stored as a document named after the data set and read back.
 */
class MongoProcessorTest {
    @Test
    void recordIsStoredAsDocumentAndReadBack() throws Exception {
        final MongoServer server = new MongoServer(new MemoryBackend());
        // bind() starts listening on a free port and returns its address, and the driver URL is
        // built from that address.
        final String url = "mongodb://localhost:" + server.bind().getPort();
        try {
            // The URL ends after the host part; the database and collection come from params, not
            // from the URL path.
            final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.MongoProcessor", url + "/", IoScenarios.JSON);
            remote.setParams("database=etl;collection=people;start=variable");
            EtlTestSupport.sql("mongoio", "create table people(id int, name varchar(20))", "insert into people values(1,'ann')");

            EtlResponse response = EtlTestSupport.run(IoScenarios.copy("db", "remote", "people", "select * from people"),
                    EtlTestSupport.h2("db", "mongoio"), remote);
            assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
            try (MongoClient client = MongoClients.create(url)) {
                final Document document = client.getDatabase("etl").getCollection("people").find().first();
                // The field is NAME in upper case because H2 upper-cases unquoted column names,
                // and the document keeps the column name as H2 reports it.
                assertEquals("ann", document.get("NAME"));
            }

            // Reading back goes into a fresh database, mongoioback, so the one row found there can
            // only have come from the collection.
            response = EtlTestSupport.run(IoScenarios.copy("remote", "db", "people", null), remote,
                    EtlTestSupport.h2("db", "mongoioback"));
            assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
            assertEquals(List.of("1|ann"), EtlTestSupport.sql("mongoioback", "select * from people"));
        } finally {
            server.shutdownNow();
        }
    }

    @Test
    void streamingTransportStoresADocumentPerRecordAndStreamsThemBack() throws Exception {
        final MongoServer server = new MongoServer(new MemoryBackend());
        final String url = "mongodb://localhost:" + server.bind().getPort();
        try {
            final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.MongoStreamingProcessor", url,
                    IoScenarios.JSON);
            remote.setParams("database=etl;collection=people");
            IoScenarios.roundTrip("mongostream", remote);
            try (MongoClient client = MongoClients.create(url)) {
                // The count of 2 rests on the one-document-per-record rule in the test name, so it
                // follows the number of records that roundTrip writes.
                assertEquals(2, client.getDatabase("etl").getCollection("people").countDocuments());
            }
        } finally {
            server.shutdownNow();
        }
    }
}
