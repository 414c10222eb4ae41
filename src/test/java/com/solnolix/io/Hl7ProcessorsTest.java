package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.hoh.auth.SingleCredentialServerCallback;
import ca.uhn.hl7v2.hoh.llp.Hl7OverHttpLowerLayerProtocol;
import ca.uhn.hl7v2.hoh.util.ServerRoleEnum;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * HL7 v2 messages sent by a scenario to a HAPI server, over MLLP and over HTTP (HL7 over HTTP
 * with basic authentication); the acknowledgement is saved to the dumpresponse file.
 */
class Hl7ProcessorsTest {
    static final String HL7 = "MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240105101500||ADT^A01^ADT_A01|MSG0001|P|2.5\r"
            + "EVN|A01|20240105101500\rPID|1||12345^^^HOSP^MR||Doe^John||19800101|M\rPV1|1|I|W1^101^1\r";
    static final String HL7_CONNECTOR = "com.solnolix.etl.connector.hl7.Hl7Connector";

    @TempDir
    Path dir;

    /**
     * Sends the message file to the connection through a scenario, with the server running.
     */
    List<String> send(final HapiContext context, final int port, final Alias remote) throws Exception {
        final List<String> received = new ArrayList<>();
        final HL7Service server = context.newServer(port, false);
        server.registerApplication(new ReceivingApplication<Message>() {
            public Message processMessage(final Message message, final Map<String, Object> meta) {
                try {
                    received.add(message.encode());
                    return message.generateACK();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }

            public boolean canProcess(final Message message) {
                return true;
            }
        });
        server.startAndWait();
        try {
            final Path in = Files.writeString(dir.resolve("adt.hl7"), HL7);
            remote.setParams("dumpresponse=" + dir.resolve("ack.hl7"));
            final EtlResponse response = EtlTestSupport.run(IoScenarios.copy("file", remote.getName(), "adt", null),
                    IoScenarios.alias("file", "file", in.toString(), HL7_CONNECTOR), remote);
            assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        } finally {
            server.stopAndWait();
        }
        assertTrue(Files.readString(dir.resolve("ack.hl7")).contains("MSA|AA|MSG0001"));
        return received;
    }

    @Test
    void messageIsSentOverMllpAndItsAckSaved() throws Exception {
        final int port = FtpProcessorTest.freePort();
        final List<String> received = send(new DefaultHapiContext(), port,
                IoScenarios.alias("mllp", "com.solnolix.io.MllpProcessor", "localhost:" + port, HL7_CONNECTOR));
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("PID|1||12345^^^HOSP^MR"));
    }

    @Test
    void messageIsSentOverHttpWithCredentialsAndItsAckSaved() throws Exception {
        final Hl7OverHttpLowerLayerProtocol llp = new Hl7OverHttpLowerLayerProtocol(ServerRoleEnum.SERVER);
        llp.setAuthorizationCallback(new SingleCredentialServerCallback("etl", "secret"));
        final HapiContext context = new DefaultHapiContext();
        context.setLowerLayerProtocol(llp);
        final int port = FtpProcessorTest.freePort();
        final Alias remote = IoScenarios.alias("hoh", "com.solnolix.io.Hl7HttpProcessor",
                "http://localhost:" + port + "/hl7", HL7_CONNECTOR);
        remote.setUserId("etl");
        remote.setPassword("secret");
        final List<String> received = send(context, port, remote);
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("PID|1||12345^^^HOSP^MR"));
    }
}
