/*
 * Checks two ways the node tree keeps a folder of connections: in the desktop IDE, where the
 * folder is renamed and saved in its editor and listed beside the connection in its container's
 * grid, and in client-server mode, where nodes go to tables of an in-memory H2 system database
 * made from the security and nodes scripts. The second test builds nodes without the UI, persists
 * each on its own, moves and deletes a connection, and compares the tree read anew from storage,
 * rendered by text, then saves an ETL scenario through its service and reads it back.
 */
package com.solnolix.ide.node.common;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasFolderNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.node.etl.EtlFolderNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.EtlScenariosNode;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.node.root.service.RootNodeService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import java.awt.Container;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A folder that groups connections is renamed and saved in its editor; the container above lists
 * its children in a grid.
 */
class ContainerFolderNodeTest {

    @Test
    void folderIsRenamedSavedAndListedByItsContainer() throws Exception {
        // The node tree file sits in the config folder under app.home; deleting it first means the
        // file read at the end holds only what this save wrote.
        final File file = new File(System.getProperty("app.home"), "config/folder_editor_ide_config.xml");
        Files.deleteIfExists(file.toPath());

        try (ConnectionFixture ide = ConnectionFixture.start(file.getName())) {
            final AliasNode alias = ide.addConnection("orders", "org.h2.Driver", "jdbc:h2:mem:orders", "sa");
            final AliasFolderNode folder = new AliasFolderNode();
            // The folder goes beside the connection, under the connections node that addConnection
            // made, and is added on the event thread since the tree shows it.
            run(() -> alias.getParent().addChild(folder));

            final Container editor = ide.open(folder);
            assertFalse(edt(() -> find(editor, "savecontainerfoldernode").isEnabled()), "nothing to save yet");
            // type sets the text and sends focus lost to the field's listeners, which is what
            // marks the folder changed and enables the save button.
            run(() -> type(find(editor, "nodename"), "Reports"));
            assertTrue(edt(() -> find(editor, "savecontainerfoldernode").isEnabled()));
            run(() -> ((AbstractButton) find(editor, "savecontainerfoldernode")).doClick());

            assertFalse(edt(folder::isDirty));
            assertTrue(Files.readString(file.toPath()).contains("nodename=\"Reports\""));

            final Container container = ide.open(alias.getParent());
            // Each row of the container's grid is its cells joined by bars; the folder has empty
            // driver and URL cells, so its row ends with two bars.
            assertEquals(List.of("orders|Connection|org.h2.Driver|jdbc:h2:mem:orders", "Reports|Folder||"),
                    edt(() -> {
                        final JTable table = find(container, "currentnode");
                        final List<String> rows = new ArrayList<>();
                        for (int row = 0; row < table.getRowCount(); row++) {
                            final List<String> cells = new ArrayList<>();
                            for (int col = 0; col < table.getColumnCount(); col++)
                                cells.add(String.valueOf(table.getValueAt(row, col)));
                            rows.add(String.join("|", cells));
                        }
                        return rows;
                    }));
        }
    }

    @Test
    void clientServerTreeIsKeptInTheSystemDatabase() throws Exception {
        System.setProperty("deployment.type", SystemConfig.DEPLOYMENT_CLIENT_SERVER);
        // Client-server mode keeps the tree in the system database at this URL; the connection
        // opened next to the same named in-memory H2 database keeps it alive for the whole test.
        System.setProperty("connection.system.url", "jdbc:h2:mem:ide_nodes_test");
        // The stored IDE model is kept here because the test replaces it further down; finally
        // puts it back.
        final Object ideModel = StorageManager.instance().getProperty(IdeModel.class.getName());
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:ide_nodes_test")) {
            // the system database made from the scripts, as the README says
            for (String script : new String[]{"security.sql", "nodes.sql"})
                RunScript.execute(con, new InputStreamReader(getClass().getResourceAsStream(
                        "/com/solnolix/ide/security/sql/" + script)));
            final AliasesNode aliases = new AliasesNode();
            final AliasFolderNode folder = new AliasFolderNode();
            final AliasNode alias = new AliasNode();
            new RootNode().addChild(aliases);
            aliases.addChild(folder);
            aliases.addChild(alias);
            folder.setName("Reports");
            alias.setName("orders");
            alias.setUrl("jdbc:h2:mem:orders");
            folder.persistNode(null);
            alias.persistNode(null);
            // readConnections reads the tree anew from the database, so this checks what was
            // stored, not the objects in memory: names, the connection with its URL, children in
            // brackets.
            assertEquals("Connections[Reports, orders jdbc:h2:mem:orders]", readConnections());

            // moved into the folder as a paste does, then deleted
            aliases.deleteChild(alias);
            folder.addChild(alias);
            // Persisting the moved connection again stores its new place, so the next read shows
            // it nested under Reports.
            alias.persistNode(null);
            assertEquals("Connections[Reports[orders jdbc:h2:mem:orders]]", readConnections());
            assertTrue(alias.deleteNode(null));
            assertEquals("Connections[Reports]", readConnections());
            // After the delete the nodes table holds two rows, those of the connections node and
            // the folder.
            try (ResultSet rows = con.createStatement().executeQuery("select count(*) from nodes")) {
                assertTrue(rows.next() && rows.getInt(1) == 2, "the rows of Connections and Reports");
            }

            // a scenario folder, then a scenario saved through the service, as the scenario editor saves it
            final IdeModel ide = new IdeModel();
            ide.setRootNode(new RootNode());
            final EtlScenariosNode scenarios = new EtlScenariosNode();
            final EtlFolderNode nightly = new EtlFolderNode();
            ide.getRootNode().addChild(scenarios);
            scenarios.addChild(nightly);
            nightly.setName("Nightly");
            nightly.persistNode(null);
            // The new model is stored under the key that ConnectionFixture.model reads, before the
            // service is called; finally restores the earlier value.
            StorageManager.instance().setValue(IdeModel.class.getName(), ide);
            final EtlScenarioNodeService<?> service = ServiceFactory.getService(EtlScenarioNodeService.class);
            final String code = "<scenario><name>Client orders</name></scenario>";
            service.save("Client orders", code);
            final IdeNode read = read(EtlScenariosNode.class);
            assertEquals("ETL Scenarios[Nightly, Client orders]", text(read));
            // The scenario is the second child, after the folder, and open with its file name
            // returns the XML exactly as saved.
            assertEquals(code, service.open(((EtlScenarioNode) read.getChildren().get(1)).getScenarioFileName()));
        } finally {
            StorageManager.instance().setValue(IdeModel.class.getName(), ideModel);
            System.clearProperty("deployment.type");
            System.clearProperty("connection.system.url");
        }
    }

    /** The connections node of a tree read anew from the storage, as the IDE reads it at start. */
    private static String readConnections() throws Exception {
        return text(read(AliasesNode.class));
    }

    /** The top node of the class in a tree read anew from the storage. */
    private static IdeNode read(final Class<?> top) throws Exception {
        // populateNode with two nulls builds the root and its tree from storage; get throws,
        // failing the test, when no top child is of the class.
        final IdeNode root = ServiceFactory.getService(RootNodeService.class).populateNode(null, null);
        return root.getChildren().stream().filter(top::isInstance).findFirst().get();
    }

    private static String text(final IdeNode node) {
        // A connection's URL follows its name after a space; children, when present, follow in
        // brackets as List.toString prints them, for example Connections[Reports[orders
        // jdbc:h2:mem:orders]].
        final String name = node.getName() + (node instanceof AliasNode ? " " + ((AliasNode) node).getUrl() : "");
        return node.getChildren() == null || node.getChildren().isEmpty() ? name
                : name + node.getChildren().stream().map(ContainerFolderNodeTest::text).toList();
    }
}
