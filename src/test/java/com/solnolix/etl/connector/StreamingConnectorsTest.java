package com.solnolix.etl.connector;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.List;

import static com.solnolix.etl.connector.FileConnectorsTest.h2;
import static com.solnolix.etl.connector.FileConnectorsTest.run;
import static com.solnolix.etl.EtlTestSupport.run;
import static com.solnolix.etl.EtlTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The JSON connector on a streaming transport (a MongoDB collection streamed by
 * MongoStreamingProcessor, mongo-java-server in the test): each record is written as its own
 * message and every message read becomes a record.
 */
class StreamingConnectorsTest {
    @Test
    void jsonRecordsAreStreamedAsDocumentsAndReadBack() throws Exception {
        final MongoServer server = new MongoServer(new MemoryBackend());
        final InetSocketAddress address = server.bind();
        try {
            final String db = "jsonstream";
            sql(db, "create table items(id int, label varchar(20))", "insert into items values(1,'pen'),(2,'ink')");
            final Alias stream = new Alias();
            stream.setName("file");
            stream.setUrl("mongodb://localhost:" + address.getPort());
            stream.setTransport("com.solnolix.io.MongoStreamingProcessor");
            stream.setConnectorClassName("com.solnolix.etl.connector.json.JsonConnector");
            stream.setParams("database=etl\ncollection=items");

            // the owner of the written data set names the collection the messages go to
            final EtlResponse out = run("<scenario><name>s</name><sources><source><name>items</name><extract>"
                    + "<connection>db</connection><sql>select * from items order by id</sql></extract></source>"
                    + "</sources><destinations><destination><name>items</name><owner>items</owner><load>"
                    + "<connection>file</connection></load></destination></destinations></scenario>", h2(db), stream);
            assertEquals(0, out.getRetCode(), String.valueOf(out.getException()));

            final EtlResponse in = run("file", "", "db", stream, h2(db + "back"));
            assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
            assertEquals(List.of("1|pen", "2|ink"), sql(db + "back", "select id, label from items order by 1"));

            // the text file (CLOB) connector does not stream: it says so instead of failing on a null writer
            stream.setConnectorClassName("com.solnolix.etl.connector.text.ClobConnector");
            final EtlResponse clob = run("db", "<sql>select * from items</sql>", "file", h2(db), stream);
            assertEquals("Operation is not supported.", clob.getException().getMessage());
        } finally {
            server.shutdownNow();
        }
    }
}
