/*
 * Tests the Migrate Data panel, which builds an ETL scenario that copies tables from one
 * connection to another. Before each test, an IdeModel is built whose root holds the test's own
 * AliasesNode. The panel is created from a ControllerBundleSwing on that model, and the
 * etlexportimport.showprompt setting is forced to false for the session. Tests add connections
 * with h2, add tables with pickTable and fill named controls inside edt. They then press run, save
 * or open. Results are checked in the log viewer, the destination database, the saved files or the
 * panel's model.
 */
package com.solnolix.ide.plugin.etlexportimport;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.alias.TableMetadataNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.EtlScenariosNode;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.plugin.etlexportimport.controller.EtlExportImportControllerAdapter;
import com.solnolix.ide.plugin.etlexportimport.model.EtlExportImportModel;
import com.solnolix.ide.plugin.etlexportimport.ui.swing.DbObjectsListEditor;
import com.solnolix.ide.plugin.etlexportimport.ui.swing.SelectAliasNameFieldSwing;
import com.solnolix.ide.plugin.etlexportimport.view.swing.EtlExportImportListDialogSwing;
import com.solnolix.ide.plugin.etlexportimport.view.swing.EtlExportImportSwing;
import com.solnolix.ide.widget.logviewer.ui.swing.LogViewerSwing;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static com.solnolix.etl.EtlTestSupport.sql;
import static com.solnolix.ide.node.etl.EtlUi.edt;
import static com.solnolix.ide.node.etl.EtlUi.find;
import static com.solnolix.ide.node.etl.EtlUi.named;
import static com.solnolix.ide.node.etl.EtlUi.window;
import static com.solnolix.ide.plugin.PluginTestSupport.aliasNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Migrate Data" (licence "etlexportimport", so its classes are driven directly): tables of a
 * source connection are copied to a destination connection by a generated ETL scenario.
 */
class EtlExportImportTest {
    /**
     * JUnit creates a new instance for each test by default, so each test starts with an empty
     * alias list. The helpers and tests add connections here, and openPanel hangs it under the
     * root.
     */
    private final AliasesNode _aliases = new AliasesNode();

    /**
     * Assigned on the event thread in openPanel and read by every helper below.
     */
    private EtlExportImportSwing _panel;

    @BeforeEach
    void openPanel() throws Exception {
        IdeConfig.instance();
        // The value is stored with session scope for each test, and restore removes it afterwards.
        StorageManager.instance().setProperty("etlexportimport.showprompt",
                new StorageProvider.StorageObject(StorageProvider.StorageObject.SESSION, "false"));
        // The panel's bundle is built on this model, and its root holds _aliases, the list in
        // which node and the validation test find connections by name.
        final IdeModel ide = new IdeModel();
        ide.setRootNode(new RootNode());
        ide.getRootNode().addChild(_aliases);
        // The panel is created and registered on the event thread, and init runs before
        // registerControls.
        edt(() -> {
            final ControllerBundleSwing bundle = new ControllerBundleSwing(ide);
            _panel = new EtlExportImportSwing();
            _panel.init(bundle.getView(), null, null);
            _panel.registerControls(bundle.getView());
        });
    }

    @AfterEach
    void restore() {
        StorageManager.instance().removeProperty("etlexportimport.showprompt");
    }

    @Test
    void migratesTablesIntoH2DeletingOldRowsAndCreatingIndexesWithSuffix() throws Exception {
        // The sql helper creates two tables in the H2 database migsrc, without any alias.
        sql("migsrc", "create table people(id int primary key, name varchar(20))", "insert into people values(1,'ann'),(2,'bob')",
                "create table towns(id int, town varchar(20))", "insert into towns values(7,'Oslo')");
        // The source alias names GenericJdbcDriver as its ETL driver, while the destination below
        // names none.
        final AliasNode source = h2("src", "migsrc", "com.solnolix.etl.driver.GenericJdbcDriver");
        // a destination without an ETL driver of its own
        h2("dst", "migdst", null);
        edt(() -> {
            set("etlexportimportname", "copy");
            // Each pick adds one entry to the model's objects string. TOWNS is picked second, so
            // the "->TOWNS_COPY" appended below follows its entry.
            pickTable(source, "PEOPLE");
            pickTable(source, "TOWNS");
            ((SelectAliasNameFieldSwing) find(_panel, named("etlexportimportdestination"))).setNode(node("dst"));
            click("etlexportimportdeletebefore");
            click("etlexportimportcreateindexes");
            set("etlexportimportindexsuffix", "_ix");
        });
        // the second table goes to another name, as the list's edit command sets it
        edt(() -> model().setObjects(model().getObjects() + "->TOWNS_COPY"));

        // The scenario runs twice, and row 3 is inserted into the destination in between. After
        // the second run only rows 1 and 2 are there, because delete-before cleared the old rows
        // before loading.
        edt(() -> click("runexportimportscenariocmd"));
        sql("migdst", "insert into people values(3,'old')");
        edt(() -> click("runexportimportscenariocmd"));

        assertTrue(log().startsWith("Scenario sucefully executed."), log());
        assertEquals(List.of("1|ann", "2|bob"), sql("migdst", "select * from people order by id"));
        assertEquals(List.of("7|Oslo"), sql("migdst", "select * from towns_copy"));
        // In the LIKE pattern, "\\_" in Java gives \_ in SQL, which matches a literal underscore,
        // so only index names ending in _IX match.
        assertFalse(sql("migdst", "select index_name from information_schema.indexes where table_name = 'PEOPLE'"
                + " and index_name like '%\\_IX'").isEmpty(), "index with the suffix");
    }

    @Test
    void migratesIntoPostgresAndSkipsDuplicateKeysOnlyWhenAsked() throws Exception {
        // The Postgres URL comes from the test.postgres.url property, and the table is dropped
        // first so the first run starts from nothing.
        final String url = System.getProperty("test.postgres.url");
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            st.execute("drop table if exists mig_items");
        }
        sql("migpgsrc", "create table mig_items(id int primary key, item varchar(20), price decimal(8,2))",
                "insert into mig_items values(1,'bolt',0.25),(2,'nut',0.10)");
        final AliasNode source = h2("src", "migpgsrc", "com.solnolix.etl.driver.GenericJdbcDriver");
        // Built by hand rather than with h2, because the connection needs a URL, a JDBC driver and
        // the Postgres ETL driver.
        final AliasNode pg = new AliasNode();
        pg.setName("pg");
        pg.setUrl(url);
        pg.setJdbcDriver("org.postgresql.Driver");
        pg.setEtlDriver("com.solnolix.etl.driver.postgres.PostgresDriver");
        _aliases.addChild(pg);
        edt(() -> {
            set("etlexportimportname", "topg");
            pickTable(source, "MIG_ITEMS");
            ((SelectAliasNameFieldSwing) find(_panel, named("etlexportimportdestination"))).setNode(pg);
            click("etlexportimportcreateindexes");
            click("etlexportimportdonotusesp");
            click("etlexportimportstream");
        });

        // Delete-before is not set. The first run loads the rows, and the second run fails on the
        // existing primary keys.
        edt(() -> click("runexportimportscenariocmd"));
        assertTrue(log().startsWith("Scenario sucefully executed."), log());
        edt(() -> click("runexportimportscenariocmd"));
        assertTrue(log().startsWith("Scenario executed with errors."), "the keys are there already: " + log());
        edt(() -> {
            // With ignore-errors clicked, the same run is reported as successful, yet the table
            // still holds only the two original rows.
            click("etlexportimportignorerror");
            click("runexportimportscenariocmd");
        });
        assertTrue(log().startsWith("Scenario sucefully executed."), log());

        final List<String> got = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select id, item, price from mig_items order by id")) {
            while (rs.next())
                got.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
        // The prices are read back as strings and keep their scale of 2, so 0.10 does not become
        // 0.1.
        assertEquals(List.of("1|bolt|0.25", "2|nut|0.10"), got);
    }

    @Test
    void generatedScenarioIsSavedAsNodeOfTheEtlScenarios() throws Exception {
        // A separate IdeModel with an EtlScenariosNode is stored under the IdeModel class name.
        // The saved scenario is expected to appear as its child, and the previous value is kept
        // for the finally block.
        final IdeModel ide = new IdeModel();
        ide.setRootNode(new RootNode());
        final EtlScenariosNode scenarios = new EtlScenariosNode();
        ide.getRootNode().addChild(scenarios);
        final Object oldModel = StorageManager.instance().getProperty(IdeModel.class.getName());
        StorageManager.instance().setProperty(IdeModel.class.getName(),
                new StorageProvider.StorageObject(StorageProvider.StorageObject.SESSION, ide));
        // The config file named by ide.config is deleted under app.home before the property is
        // pointed at it.
        Files.deleteIfExists(new File(System.getProperty("app.home"), "config/etlexportimport_ide_config.xml").toPath());
        final String oldConfig = System.setProperty("ide.config", "etlexportimport_ide_config.xml");
        try {
            // No tables are created in these databases, because the scenario is only saved and
            // never run.
            final AliasNode source = h2("src", "migsavesrc", null);
            h2("dst", "migsavedst", null);
            edt(() -> {
                set("etlexportimportname", "nightly copy");
                pickTable(source, "PEOPLE");
                ((SelectAliasNameFieldSwing) find(_panel, named("etlexportimportdestination"))).setNode(node("dst"));
                click("etlexportimportstream");
                click("etlexportimportcommit");
                click("etlexportimportalwayssave");
                click("saveexportimportetlscenariocmd");
            });

            // The saved scenario is expected as the first and only child of the scenarios node.
            final EtlScenarioNode saved = (EtlScenarioNode) scenarios.getChildren().get(0);
            assertEquals("nightly copy", saved.getName());
            // The saved file is read through the node service and parsed again, and its sources
            // and destinations are keyed by the table name PEOPLE.
            final String xml = ServiceFactory.getService(EtlScenarioNodeService.class).open(saved.getScenarioFileName());
            final Scenario scenario = new EtlFactory().parseScenario(new EtlConfig(), xml);
            assertEquals("src", scenario.getSources().get("PEOPLE").getConnectionName());
            final Destination load = scenario.getDestinations().get("PEOPLE");
            assertEquals("dst", load.getConnectionName());
            // Stream, commit each block and on-persist "save" correspond to the stream, commit and
            // always-save options clicked above.
            assertTrue(load.isStream() && scenario.isCommitEachBlock() && "save".equals(scenario.getOnPersist()), xml);
            assertTrue(log().contains("ETL scenario sucefully saved as"), log());
        } finally {
            // System.setProperty throws NullPointerException for a null value, so a property that
            // was unset before is cleared rather than restored.
            if (oldConfig == null)
                System.clearProperty("ide.config");
            else
                System.setProperty("ide.config", oldConfig);
            // The earlier model is wrapped again with session scope, and null is stored when there
            // was none.
            StorageManager.instance().setProperty(IdeModel.class.getName(), oldModel == null ? null
                    : new StorageProvider.StorageObject(StorageProvider.StorageObject.SESSION, oldModel));
        }
    }

    @Test
    void savedParametersAreOpenedAgainFromTheList() throws Exception {
        // The saved parameters live under the root data folder as the scenario name plus ".xml",
        // and this copy is deleted so the list shows only the new save.
        Files.deleteIfExists(Path.of(SystemConfig.instance().getRootDataFolderPath(), "etlexportimport",
                "params of the weekly copy.xml"));
        final AliasNode source = h2("src", "migparamsrc", null);
        h2("dst", "migparamdst", null);
        edt(() -> {
            set("etlexportimportname", "params of the weekly copy");
            ((JComboBox<?>) find(_panel, named("etlexportimportaction"))).setSelectedIndex(1);
            pickTable(source, "PEOPLE");
            ((SelectAliasNameFieldSwing) find(_panel, named("etlexportimportdestination"))).setNode(node("dst"));
            click("etlexportimportdeletebefore");
            click("etlexportimportcreateindexes");
            set("etlexportimportindexsuffix", "_k");
            click("saveexportimportscenariocmd");
        });
        assertTrue(log().contains("Scenario sucefully saved as"), log());
        // what answering yes to "new scenario" does
        edt(() -> ((EtlExportImportControllerAdapter) _panel.getControllerAdapter()).createNew());
        assertEquals(EtlExportImportModel.DEFAULT_NAME, model().getName());

        // The open command is queued with invokeLater because it shows the list dialog, which
        // window then waits for.
        SwingUtilities.invokeLater(() -> click("openexportimportscenariocmd"));
        final Window list = window(EtlExportImportListDialogSwing.class);
        // The search for "weekly" narrows the list before the select command opens the entry.
        edt(() -> {
            ((JTextComponent) find(list, named("extexportimportsearchstr"))).setText("weekly");
            ((AbstractButton) find(list, named("etlexportimportscenariossearch"))).doClick();
        });
        edt(() -> ((AbstractButton) find(list, named("etlexportimportselectscenario"))).doClick());

        assertEquals("params of the weekly copy", model().getName());
        assertEquals(0, model().getAction(), "Extract");
        // pickTable produced the objects string, in the form alias:schema.table with schema
        // PUBLIC.
        assertEquals("src:PUBLIC.PEOPLE", model().getObjects());
        assertEquals("dst", model().getDestination());
        // Streaming was never clicked, so it comes back false while the two clicked options come
        // back true.
        assertTrue(model().getDeleteBefore() && model().getCreateIndexes() && !model().getStreamData());
        assertEquals("_k", model().getIndexSuffix());
    }

    @Test
    void extractOnlyKeepsTheSourceDataSetsInFiles() throws Exception {
        sql("migextract", "create table parts(id int, part varchar(20))", "insert into parts values(1,'gear')");
        final AliasNode source = h2("src", "migextract", null);
        // The scenario name "parts extract" is expected to appear as the folder parts_extract,
        // with one file per table, PARTS.xml here.
        final File kept = new File(SystemConfig.instance().getDataFolderName() + "etl/parts_extract/PARTS.xml");
        Files.deleteIfExists(kept.toPath());
        edt(() -> {
            set("etlexportimportname", "parts extract");
            ((JComboBox<?>) find(_panel, named("etlexportimportaction"))).setSelectedIndex(1);
            pickTable(source, "PARTS");
            click("runexportimportscenariocmd");
        });

        assertTrue(log().startsWith("Scenario sucefully executed."), log());
        assertTrue(Files.readString(kept.toPath()).contains("gear"));
    }

    @Test
    void validationNamesEveryMissingPartAndNothingRuns() throws Exception {
        edt(() -> {
            set("etlexportimportname", "");
            // The objects string is set directly, naming an alias that is not in _aliases.
            model().setObjects("nosuch:PUBLIC.PEOPLE");
            click("runexportimportscenariocmd");
        });

        // The log must match in full. Validation reports the empty name, the unknown node and the
        // missing destination, and no scenario line follows because nothing ran.
        assertEquals("Validating ...\nValidation failed. Please check all required data.\nName is reqired.\n"
                + "Node \"nosuch\" used for the Extract does not exist.\n"
                + "Destination is required for Extract and Load action.\n", log());
    }

    @Test
    void migratesTableIntoFileOfConnectionWithoutJdbcDriver(@TempDir final Path dir) throws Exception {
        sql("migfilesrc", "create table parts(id int, part varchar(20))", "insert into parts values(1,'gear')");
        final AliasNode source = h2("src", "migfilesrc", null);
        // The alias has only a URL, which points to a file in the temp folder, with no JDBC or ETL
        // driver.
        final AliasNode files = new AliasNode();
        files.setName("files");
        files.setUrl(dir.resolve("parts.xml").toString());
        _aliases.addChild(files);
        edt(() -> {
            set("etlexportimportname", "parts to file");
            pickTable(source, "PARTS");
            ((SelectAliasNameFieldSwing) find(_panel, named("etlexportimportdestination"))).setNode(files);
            click("runexportimportscenariocmd");
        });

        // With no connector named, the table is written to the destination's URL as XML rows.
        assertTrue(log().startsWith("Scenario sucefully executed."), log());
        // no connector named: the data set is written as XML
        assertTrue(Files.readString(dir.resolve("parts.xml")).contains("<row><col>1</col><col>gear</col></row>"));
    }

    /**
     * The model belongs to the panel's controller adapter, so the tests read and change the same
     * state as the panel controls.
     */
    private EtlExportImportModel model() {
        return ((EtlExportImportControllerAdapter) _panel.getControllerAdapter()).getModel();
    }

    /**
     * The log is the text of the first LogViewerSwing found under the panel.
     */
    private String log() {
        return ((LogViewerSwing) find(_panel, c -> c instanceof LogViewerSwing)).getText();
    }

    /** What the table selector hands back for a table of the connection. */
    private void pickTable(final AliasNode alias, final String table) {
        // The table node is added under the alias before it is handed to the list editor.
        final TableMetadataNode node = new TableMetadataNode();
        node.setName(table);
        node.setSchema("PUBLIC");
        alias.addChild(node);
        ((DbObjectsListEditor) find(_panel, named("etlexportimportdbobjects"))).setNode(node);
    }

    /**
     * etlDriver may be null, which leaves the alias without an ETL driver. The alias comes from
     * aliasNode for the named database and is added under _aliases.
     */
    private AliasNode h2(final String name, final String db, final String etlDriver) {
        final AliasNode node = aliasNode(name, db);
        node.setEtlDriver(etlDriver);
        _aliases.addChild(node);
        return node;
    }

    private AliasNode node(final String name) {
        // Finds the first alias with the given name and throws NoSuchElementException when there
        // is none.
        return (AliasNode) _aliases.getChildren().stream().filter(n -> n.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Like click below, it is called only from inside edt blocks and finds the control by its
     * component name.
     */
    private void set(final String name, final String value) {
        ((JTextComponent) find(_panel, named(name))).setText(value);
    }

    private void click(final String name) {
        ((AbstractButton) find(_panel, named(name))).doClick();
    }

}
