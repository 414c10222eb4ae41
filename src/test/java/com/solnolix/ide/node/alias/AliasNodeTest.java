/*
 * Drives a connection editor through ConnectionFixture: a new connection node is added and opened,
 * and a single H2 template is put into the driver pattern unit and chosen. The unnamed parameter
 * field of the URL pattern is filled and the other fields are typed. The connection is then tested
 * and saved. Once the fixture is closed, the saved element is read back from the node tree file
 * into a fresh AliasNode. The template is set in the unit before the combo box selection in the
 * same event-thread run, so index 0 selects it.
 */
package com.solnolix.ide.node.alias;

import com.solnolix.ext.loader.LocalUnitLoader;
import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.ide.driverpattern.DriverPatternUnit;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;
import com.solnolix.ide.widget.testconnection.ui.swing.TestConnectionSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.UpdateArrayList;
import com.solnolix.util.XmlUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Defining a connection in its editor: a template fills the driver and the URL pattern, the
 * pattern's fields build the URL, the connection is tested and saved to the node tree file.
 */
class AliasNodeTest {

    @Test
    void connectionMadeFromTemplateIsTestedSavedAndReadBack() throws Exception {
        final File file = new File(System.getProperty("app.home"), "config/alias_editor_ide_config.xml");
        // Deleting the file first keeps a file from an earlier run from supplying the element read
        // below.
        Files.deleteIfExists(file.toPath());

        try (ConnectionFixture ide = ConnectionFixture.start(file.getName())) {
            final AliasNode alias = ide.addConnection(null, null, null, null);
            final Container editor = ide.open(alias);

            run(() -> {
                // the templates the driver manager keeps
                final DriverPattern h2 = new DriverPattern();
                h2.setName("H2 in memory");
                h2.setJdbcDriver("org.h2.Driver");
                h2.setUrl("jdbc:h2:mem:<database>;DB_CLOSE_DELAY=-1");
                final UpdateArrayList<DriverPattern> templates = new UpdateArrayList<>();
                templates.add(h2);
                ((DriverPatternUnit) ((LocalUnitLoader) StorageManager.instance()
                        .getProperty(LocalUnitLoader.class.getName())).getUnit(DriverPattern.class)).setDrivers(templates);

                ((JComboBox<?>) find(editor, "alldrivers")).setSelectedIndex(0);
            });
            run(() -> {
                final Container params = find(editor, "url").getParent();
                // The URL pattern's parameter fields share a container with the url field and
                // carry no name; the first such text field takes the database value.
                type(find(params, c -> c instanceof JTextField && c.getName() == null), "aliased");
                type(find(editor, "nodename"), "Stock");
                type(find(editor, "userid"), "sa");
                type(find(editor, "password"), "secret");
                type(find(editor, "initsql"), "create table if not exists t(id int)");
            });

            // Pattern jdbc:h2:mem:<database>;DB_CLOSE_DELAY=-1 with database set to aliased gives
            // jdbc:h2:mem:aliased;DB_CLOSE_DELAY=-1; the driver class comes from the template.
            assertEquals("jdbc:h2:mem:aliased;DB_CLOSE_DELAY=-1",
                    ConnectionFixture.edt(() -> ((JTextField) find(editor, "url")).getText()));
            assertEquals("org.h2.Driver", alias.getJdbcDriver());

            final TestConnectionSwing test = ConnectionFixture.edt(() -> find(editor, TestConnectionSwing.class));
            // The test widget's button must leave "Status: Success" in its field.
            run(() -> test.getButton().doClick());
            assertEquals("Status: Success", ConnectionFixture.edt(() -> test.getField().getText()));

            // Save going from enabled to disabled is how the test sees that the save finished.
            assertTrue(ConnectionFixture.edt(() -> find(editor, "savealias").isEnabled()));
            run(() -> ((AbstractButton) find(editor, "savealias")).doClick());
            assertFalse(ConnectionFixture.edt(() -> find(editor, "savealias").isEnabled()));
        }

        // without the key of a licence the password cannot be encrypted, and it is never written
        // in plain text
        assertFalse(Files.readString(file.toPath()).contains("secret"));

        // the tree leaves the licensed node type out, so the connection reads its saved element itself
        final Node saved = (Node) XPathFactory.newInstance().newXPath().evaluate("//node[@class='"
                + AliasNode.class.getName() + "']", new InputSource(file.getPath()), XPathConstants.NODE);
        final AliasNode read = new AliasNode();
        // The saved element goes straight to populateNode together with an XmlUtils on the same
        // file.
        read.populateNode(new NodeServiceXmlParams(new XmlUtils(file), saved));

        assertEquals("Stock", read.getName());
        assertEquals("jdbc:h2:mem:aliased;DB_CLOSE_DELAY=-1", read.getUrl());
        assertEquals("jdbc:h2:mem:<database>;DB_CLOSE_DELAY=-1", read.getUrlPattern());
        // The pattern parameters are stored as the string database=aliased; next to the URL and
        // its pattern.
        assertEquals("database=aliased;", read.getUrlParams());
        assertEquals("sa", read.getUserId());
        assertEquals("create table if not exists t(id int)", read.getInitSql());
        // The password reads back as null, not as the typed value.
        assertNull(read.getPassword());
    }
}
