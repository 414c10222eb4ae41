/*
 * Drives the ETL runner view directly, without the IDE window. Each test writes a scenario file
 * into a temporary folder and hands a node for it to the runner's controller adapter. It then
 * fills in the form on the Swing event thread, clicks a command by its name suffix, and checks the
 * runner's log editors or the target database. The etlrunner.showprompt property is set to false
 * before each test and removed after it. The last test instead runs the runner action from a
 * scenario editor.
 */
package com.solnolix.ide.plugin.etlrunner;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.ui.swing.SelectAliasFieldSwing;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.view.swing.EtlScenarioNodeEditorSwing;
import com.solnolix.ide.plugin.etlrunner.controller.EtlRunnerControllerAdapter;
import com.solnolix.ide.plugin.etlrunner.view.swing.EtlRunnerSwing;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.swing.codeeditor.CodeEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.solnolix.etl.EtlTestSupport.sql;
import static com.solnolix.ide.node.etl.EtlUi.edt;
import static com.solnolix.ide.node.etl.EtlUi.find;
import static com.solnolix.ide.plugin.PluginTestSupport.aliasNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Run ETL Scenarios" (licence "etlexportimport", so its classes are driven directly): a scenario
 * opens as a tab with a form of its connections and variables, is validated and run by the ETL
 * engine.
 */
class EtlRunnerTest {
    /**
     * Scenario used by every test. MIN defaults to 100 and is placed into the extract SQL along
     * with {DELIMETER}, which has no variable of its own here. The &gt; is the XML escape for >,
     * so the SQL reads amount > {MIN}.
     */
    private static final String COPY = "<scenario><name>copy</name>"
            + "<variables><variable name=\"MIN\" label=\"Minimum amount\" value=\"100\"/></variables>"
            + "<sources><source><name>orders</name><extract>"
            + "<sql>select id, amount, '{DELIMETER}' sep from orders where amount &gt; {MIN} order by id</sql>"
            + "</extract></source></sources><destinations><destination><name>orders</name><metadata>true</metadata>"
            + "<load/></destination></destinations></scenario>";

    /**
     * JUnit gives each test a fresh folder. open writes scenario.xml into it, and a later write
     * replaces the file that a refresh then rereads.
     */
    @TempDir
    Path dir;

    /**
     * Created on the event thread before each test; every lookup below searches its component
     * tree.
     */
    private EtlRunnerSwing _runner;

    @BeforeEach
    void openRunner() throws Exception {
        IdeConfig.instance();
        // Stored with SESSION scope as the string false; restore removes it after each test so it
        // does not carry over into other tests.
        StorageManager.instance().setProperty("etlrunner.showprompt",
                new StorageProvider.StorageObject(StorageProvider.StorageObject.SESSION, "false"));
        // A bundle over a new, empty IdeModel supplies the view the runner registers its controls
        // with.
        final ControllerBundleSwing bundle = new ControllerBundleSwing(new IdeModel());
        // The runner is built and wired on the event thread, as its Swing components require.
        edt(() -> {
            _runner = new EtlRunnerSwing();
            _runner.registerControls(bundle.getView());
        });
    }

    @AfterEach
    void restore() {
        StorageManager.instance().removeProperty("etlrunner.showprompt");
    }

    @Test
    void runsScenarioWithTheConnectionsAndVariablesOfItsForm() throws Exception {
        sql("runsrc", "create table orders(id int, amount int)", "insert into orders values(1,5),(2,7),(3,9)");
        open(COPY);

        // the default source and destination connections are picked from the tree, the variable typed in
        edt(() -> {
            connection("connectionssource").setNode(aliasNode("src", "runsrc"));
            connection("connectionsdestination").setNode(aliasNode("dst", "rundst"));
            ((JList<?>) find(_runner, c -> c instanceof JList && c.getName() != null
                    && !c.getName().startsWith("List"))).setSelectedIndex(1);
        });
        // Typing 6 overrides MIN's default of 100. Of the rows (1,5), (2,7) and (3,9), only ids 2
        // and 3 have amount > 6, which is what the destination must then hold.
        edt(() -> ((JTextComponent) find(_runner, endingWith("variablesMIN"))).setText("6"));
        edt(() -> ((AbstractButton) find(_runner, endingWith("runscenariocmd"))).doClick());

        // The log editor whose name starts with etl collects the run's messages. The whole log is
        // passed as the failure message, so a failed check shows what was written.
        assertTrue(log("etl").contains("\"copy\" sucefully executed"), log("etl"));
        // DELIMETER has its default, MIN the value entered
        assertEquals(List.of("2|7||", "3|9||"), sql("rundst", "select * from orders order by id"));
    }

    /**
     * No connection is set on the form, so the run stops at validation, which reports both
     * required connections.
     */
    @Test
    void scenarioWithoutItsConnectionsIsNotRun() throws Exception {
        open(COPY);

        edt(() -> ((AbstractButton) find(_runner, endingWith("runscenariocmd"))).doClick());

        final String log = log("etl");
        assertTrue(log.contains("Connection \"Source\" is required") && log.contains("Connection \"Destination\" is required")
                && log.contains("Validation of the \"copy\" failed"), log);
    }

    /**
     * Both connections point at runempty, where the test creates no orders table, so the extract
     * fails and the error names ORDERS.
     */
    @Test
    void failingRunShowsTheErrorAndTheLastSql() throws Exception {
        open(COPY);
        edt(() -> {
            connection("connectionssource").setNode(aliasNode("src", "runempty"));
            connection("connectionsdestination").setNode(aliasNode("dst", "runempty"));
        });

        edt(() -> ((AbstractButton) find(_runner, endingWith("runscenariocmd"))).doClick());

        assertTrue(log("etl").contains("\"copy\" executed with errors") && log("etl").contains("ORDERS"), log("etl"));
        // The last SQL shows the substitution: {DELIMETER} became '|', {MIN} kept its default 100
        // because nothing was typed, and &gt; is read back as >.
        assertEquals("select id, amount, '|' sep from orders where amount > 100 order by id", log("lastsql"));
    }

    /**
     * The connection fields follow the scenario and the chosen action; connections() lists them by
     * the part of their names after connections.
     */
    @Test
    void formFollowsTheChosenActionAndTheRefreshedFile() throws Exception {
        open(COPY);
        assertEquals(List.of("source", "destination"), connections());

        // "Extract" only needs the source
        edt(() -> ((JComboBox<?>) find(_runner, endingWith("action"))).setSelectedIndex(1));
        assertEquals(List.of("source"), connections());

        // The extract now names its own connection, sales. After the refresh the source field
        // takes that name and the destination field is listed again.
        Files.writeString(dir.resolve("scenario.xml"), COPY.replace("<extract>", "<extract><connection>sales</connection>"));
        edt(() -> ((AbstractButton) find(_runner, endingWith("refreshscenariocmd"))).doClick());
        assertEquals(List.of("sales", "destination"), connections());
    }

    /**
     * Opens the scenario in the scenario editor and changes its name in the editor text only, then
     * checks that the runner action writes that text to the file.
     */
    @Test
    void runCommandOfTheScenarioEditorSavesTheScenarioFirst() throws Exception {
        final Path file = dir.resolve("edited.xml");
        Files.writeString(file, COPY);
        final EtlScenarioNode node = new EtlScenarioNode();
        node.setScenarioFileName(file.toString());
        final ControllerBundleSwing bundle = new ControllerBundleSwing(new IdeModel());
        final EtlScenarioNodeEditorSwing editor = new EtlScenarioNodeEditorSwing();
        edt(() -> {
            editor.registerControls(bundle.getView());
            editor.addTab(node);
            editor.setText(COPY.replace("<name>copy</name>", "<name>edited</name>"));
        });

        // The editor itself is passed to the action together with its controller adapter, under
        // the command name etlrunner.
        edt(() -> new EtlRunnerAction().invokeAction(bundle.getView().getController(), editor, "etlrunner",
                editor.getControllerAdapter()));

        // The file on disk now holds the edited text, renamed to edited.
        assertEquals(COPY.replace("<name>copy</name>", "<name>edited</name>"), Files.readString(file));
    }

    /**
     * Field names in the depth-first order of the runner's component tree.
     */
    private List<String> connections() {
        final List<String> names = new ArrayList<>();
        collect(_runner, names);
        return names;
    }

    /**
     * Walks every component under parent; a name such as xconnectionssource yields source, the
     * text after the first connections. A named container is both recorded and searched further.
     */
    private static void collect(final Container parent, final List<String> names) {
        for (Component c : parent.getComponents()) {
            if (c.getName() != null && c.getName().contains("connections"))
                names.add(c.getName().substring(c.getName().indexOf("connections") + "connections".length()));
            if (c instanceof Container)
                collect((Container) c, names);
        }
    }

    /**
     * Overwrites scenario.xml with the given XML and gives the runner a node named scenario that
     * points at it.
     */
    private void open(final String xml) throws Exception {
        final Path file = dir.resolve("scenario.xml");
        Files.writeString(file, xml);
        final EtlScenarioNode node = new EtlScenarioNode();
        node.setName("scenario");
        node.setScenarioFileName(file.toString());
        // what the node selector hands back when the user adds a scenario
        edt(() -> ((EtlRunnerControllerAdapter) _runner.getControllerAdapter()).setNode(node));
    }

    private SelectAliasFieldSwing connection(final String suffix) {
        return (SelectAliasFieldSwing) find(_runner, endingWith(suffix));
    }

    /**
     * Text of the first CodeEditor whose name starts with the prefix, such as etl or lastsql; null
     * when none is found.
     */
    private String log(final String prefix) {
        final Component editor = find(_runner, c -> c instanceof CodeEditor && c.getName().startsWith(prefix));
        return editor == null ? null : ((CodeEditor) editor).getText();
    }

    /**
     * Matches components by name suffix; unnamed components never match.
     */
    private static Predicate<Component> endingWith(final String suffix) {
        return c -> c.getName() != null && c.getName().endsWith(suffix);
    }


}
