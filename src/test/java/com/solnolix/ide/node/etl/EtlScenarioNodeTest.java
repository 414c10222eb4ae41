/*
 * Checks ETL scenarios in the node tree, in the Swing scenario editor and in the scenario list
 * dialog. The first test stores a folder and a scenario in a fresh node tree file and reads them
 * back through RootNodeService; the second saves edited text from the editor's tab to a temporary
 * file and checks the log; the third picks a scenario found by search and checks the tab text.
 * Clicks go through EtlUi's edt, and each test calls IdeConfig.instance before it uses a service
 * or an editor.
 */
package com.solnolix.ide.node.etl;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.ide.node.etl.view.swing.EtlScenarioNodeEditorSwing;
import com.solnolix.ide.node.etl.view.swing.ScenarioListDialogSwing;
import com.solnolix.ide.node.root.service.RootNodeService;
import com.solnolix.ide.widget.logviewer.ui.swing.LogViewerSwing;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.service.ServiceFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import static com.solnolix.ide.node.etl.EtlUi.edt;
import static com.solnolix.ide.node.etl.EtlUi.find;
import static com.solnolix.ide.node.etl.EtlUi.named;
import static com.solnolix.ide.node.etl.EtlUi.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ETL scenario nodes: folders and scenarios in the node tree, their XML edited in tabs, saved, and
 * picked from the list of scenarios.
 */
class EtlScenarioNodeTest {

    @Test
    void scenarioFoldersAndScenariosAreKeptInTheNodeTree() throws Exception {
        IdeConfig.instance();
        // The tree file is removed so populateNode below starts a new tree, with the scenarios
        // node in it.
        Files.deleteIfExists(new File(System.getProperty("app.home"), "config/etl_ide_config.xml").toPath());
        // setProperty returns the earlier value, which finally puts back, or the property is
        // cleared when there was none.
        final String oldConfig = System.setProperty("ide.config", "etl_ide_config.xml");
        try {
            final RootNodeService<?> roots = ServiceFactory.getService(RootNodeService.class);
            // the IDE puts the ETL scenarios node at the top of a new tree
            final IdeNode scenarios = roots.populateNode(null, null).getChildren().stream()
                    .filter(n -> n instanceof EtlScenariosNode).findFirst().orElseThrow();
            // Nodes are stored top down: the scenarios node, then the folder, then the scenario
            // through saveNode.
            scenarios.persistNode(null);
            final EtlFolderNode folder = new EtlFolderNode();
            scenarios.addChild(folder);
            folder.setName("Nightly");
            folder.persistNode(null);
            final EtlScenarioNode node = new EtlScenarioNode();
            folder.addChild(node);

            // saveNode writes the XML to a file and returns its path; the node takes its name from
            // the name element, as the read below shows.
            final String file = service().saveNode(node, "<scenario><name>Load orders</name></scenario>");

            final IdeNode read = roots.populateNode(null, null).getChildren().stream()
                    .filter(n -> n instanceof EtlScenariosNode).findFirst().orElseThrow();
            assertEquals("Nightly", read.getChildren().get(0).getName());
            final EtlScenarioNode readNode = (EtlScenarioNode) read.getChildren().get(0).getChildren().get(0);
            assertEquals("Load orders", readNode.getName());
            // The node keeps only the file name: joined by a slash to the directory of the
            // returned path, it gives that path again.
            assertEquals(file, new File(file).getParent() + "/" + readNode.getScenarioFileName());
            assertEquals("<scenario><name>Load orders</name></scenario>", service().open(readNode.getScenarioFileName()));
        } finally {
            if (oldConfig == null)
                System.clearProperty("ide.config");
            else
                System.setProperty("ide.config", oldConfig);
        }
    }

    @Test
    void editorShowsScenarioInItsTabAndSavesTheEditedXml(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("copy.xml");
        Files.writeString(file, "<scenario><name>copy</name></scenario>");
        final EtlScenarioNode node = new EtlScenarioNode();
        node.setName("copy");
        node.setScenarioFileName(file.toString());
        final EtlScenarioNodeEditorSwing editor = editor();

        // addTab loads the scenario file into the tab, whose text getText returns.
        edt(() -> editor.addTab(node));
        assertEquals("<scenario><name>copy</name></scenario>", editor.getText());

        edt(() -> {
            // The sources element is never closed, so this text is not well formed XML.
            editor.setText("<scenario><name>copy all</name><sources></scenario>");
            ((AbstractButton) find(editor, named("savescenariocmd"))).doClick();
        });
        // saved as it is, the log tells where it cannot be parsed
        assertEquals("<scenario><name>copy all</name><sources></scenario>", Files.readString(file));
        assertTrue(log(editor).startsWith("Scenario saved, but it cannot be parsed (line 1, column 43)"), log(editor));

        edt(() -> {
            editor.setText("<scenario><name>copy all</name></scenario>");
            ((AbstractButton) find(editor, named("savescenariocmd"))).doClick();
        });
        assertEquals("<scenario><name>copy all</name></scenario>", Files.readString(file));
        assertEquals("Scenario saved: " + file, log(editor));
        // Saving well formed XML logs the file path and renames the node after the scenario's name
        // element.
        assertEquals("copy all", node.getName(), "the node takes the name of the scenario");
    }

    @Test
    void scenarioPickedFromTheListReplacesTheTextOfTheTab() throws Exception {
        IdeConfig.instance();
        // Two scenarios are saved through new nodes that are in no tree; only the second has a
        // description.
        service().saveNode(new EtlScenarioNode(), "<scenario><name>list one</name></scenario>");
        service().saveNode(new EtlScenarioNode(), "<scenario><name>list two</name><description>pick me</description></scenario>");
        final EtlScenarioNodeEditorSwing editor = editor();
        edt(() -> editor.addTab(new EtlScenarioNode()));

        // The button is clicked with invokeLater because it opens a modal dialog, which would
        // block invokeAndWait.
        SwingUtilities.invokeLater(() -> ((AbstractButton) find(editor, named("openscenariocmd"))).doClick());
        final Window dialog = window(ScenarioListDialogSwing.class);
        // The search text is in upper case yet finds the description pick me, so the search
        // ignores case; only the second scenario has that text.
        edt(() -> {
            ((JTextComponent) find(dialog, named("scenariolistsearchstr"))).setText("PICK ME");
            ((AbstractButton) find(dialog, named("scenariossearch"))).doClick();
        });
        edt(() -> ((AbstractButton) find(dialog, named("selectscenario"))).doClick());

        // Selecting the found scenario replaces the tab text with its XML and closes the dialog.
        assertEquals("<scenario><name>list two</name><description>pick me</description></scenario>", editor.getText());
        assertFalse(dialog.isShowing());
    }

    private static EtlScenarioNodeService<?> service() throws Exception {
        return ServiceFactory.getService(EtlScenarioNodeService.class);
    }

    private static EtlScenarioNodeEditorSwing editor() throws Exception {
        IdeConfig.instance();
        // The editor is built and registered on the event thread; the AtomicReference carries it
        // out of the lambda.
        final AtomicReference<EtlScenarioNodeEditorSwing> editor = new AtomicReference<>();
        edt(() -> {
            final ControllerBundleSwing bundle = new ControllerBundleSwing(new IdeModel());
            editor.set(new EtlScenarioNodeEditorSwing());
            // The controls are registered with the view of a new controller bundle on a new model,
            // without starting the IDE.
            editor.get().registerControls(bundle.getView());
        });
        return editor.get();
    }

    private static String log(final Container editor) {
        // The log viewer is looked for anywhere under the editor; assertNotNull fails plainly when
        // there is none.
        final LogViewerSwing log = (LogViewerSwing) find(editor, c -> c instanceof LogViewerSwing);
        assertNotNull(log);
        return log.getText();
    }
}
