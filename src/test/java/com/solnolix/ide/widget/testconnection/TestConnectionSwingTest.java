/*
 * Points one TestConnectionSwing at two AliasNode connections in turn and clicks its button: an
 * in-memory H2 URL, which connects, and a TCP URL on port 1 of localhost, which fails. The status
 * field must read "Status: Success" in black for the first, and for the second a "Status: " text
 * naming localhost:1, in red.
 */
package com.solnolix.ide.widget.testconnection;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.widget.testconnection.ui.swing.TestConnectionSwing;
import org.junit.jupiter.api.Test;

import java.awt.Color;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Test button of a connection form: it connects with the form's connection and shows the
 * outcome, an error in red.
 */
class TestConnectionSwingTest {

    @Test
    void showsSuccessOrTheDriversErrorInRed() throws Exception {
        IdeConfig.instance();
        final AliasNode good = connection("jdbc:h2:mem:test_connection_ok");
        // No server is expected on port 1 of localhost, so connecting fails with an error naming
        // that address.
        final AliasNode bad = connection("jdbc:h2:tcp://localhost:1/no_server");
        final TestConnectionSwing widget = edt(TestConnectionSwing::new);

        run(() -> {
            widget.setConnectionParamsProvider(good);
            widget.getButton().doClick();
        });
        assertEquals("Status: Success", edt(() -> widget.getField().getText()));
        assertEquals(Color.BLACK, edt(() -> widget.getField().getForeground()));

        run(() -> {
            widget.setConnectionParamsProvider(bad);
            widget.getButton().doClick();
        });
        final String status = edt(() -> widget.getField().getText());
        // The text after "Status: " is the driver's message, so only the prefix and the address
        // are checked.
        assertTrue(status.startsWith("Status: ") && status.contains("localhost:1"), status);
        assertNotEquals("Status: Success", status);
        assertEquals(Color.RED, edt(() -> widget.getField().getForeground()));
    }

    /**
     * The alias is the widget's connection parameters; only driver, URL and user are set.
     */
    private static AliasNode connection(final String url) {
        final AliasNode alias = new AliasNode();
        alias.setJdbcDriver("org.h2.Driver");
        alias.setUrl(url);
        alias.setUserId("sa");
        return alias;
    }
}
