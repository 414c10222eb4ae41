package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The in-memory transport: a source connection reads the payload it carries, a destination
 * connection keeps what the connector wrote; each connection has its own processor.
 */
class DirectProcessorTest {
    static final String DIRECT = "com.solnolix.io.DirectProcessor";

    @Test
    void csvPayloadOfOneConnectionIsWrittenAsJsonToAnother() throws Exception {
        final Alias in = IoScenarios.alias("in", DIRECT, null, IoScenarios.CSV);
        in.setCData("id,name\n1,ann\n2,bob\n");
        final Alias out = IoScenarios.alias("out", DIRECT, null, IoScenarios.JSON);

        final EtlResponse response = EtlTestSupport.run(IoScenarios.copy("in", "out", "people", null), in, out);

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals("[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob\"}]", out.getData().replaceAll("\\s", ""));
    }
}
