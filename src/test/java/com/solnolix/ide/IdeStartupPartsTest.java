/*
 * Checks the pieces the IDE start passes through: which node types the shared unit loader keeps
 * without their licences, a setting stored by the StorageManager and read back by the desktop text
 * storage service, and how the root node service reads and rewrites the node tree file. Each test
 * first obtains IdeConfig.instance() before touching units, storage or services. The file tests
 * write their XML under app.home/config and point the ide.config system property at it by file
 * name. They clear that property in finally blocks so later tests do not read their files.
 */
package com.solnolix.ide;

import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.ext.loader.shared.IdeNodeUnit;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.etl.EtlFolderNode;
import com.solnolix.ide.node.etl.EtlScenariosNode;
import com.solnolix.ide.node.file.ContentNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.node.root.service.RootNodeService;
import com.solnolix.ide.storage.service.TextStorageService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import javax.xml.xpath.XPathFactory;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The parts the IDE start runs through: units, stored settings, the node tree file.
 */
class IdeStartupPartsTest {

    @Test
    void unitLoaderLeavesOutNodesWhoseLicenceIsNotHeld() {
        IdeConfig.instance();
        // The IdeNode unit gives one instance per node type it loaded; their classes are collected
        // so the checks compare types.
        final IdeNodeUnit unit = SharedUnitLoader.instance().getUnit(IdeNode.class);
        final List<Class<?>> loaded = new ArrayList<>();
        for (IdeNode node : unit.getAllIdeNodes())
            loaded.add(node.getClass());

        assertTrue(loaded.contains(RootNode.class), "free node type loaded");
        assertFalse(loaded.contains(AliasesNode.class), "\"alias\" licence not held");
        assertFalse(loaded.contains(ContentNode.class), "\"content\" licence not held");
    }

    @Test
    void storedSettingIsReadBackAtNextStart() throws Exception {
        IdeConfig.instance();
        // init() runs before store() so the manager has its storage ready; the stored object is
        // marked "local" and holds the string "321".
        StorageManager.instance().init();
        StorageManager.instance().store(Map.of("ui.navdivider",
                new StorageProvider.StorageObject("local", "321")));

        // the next start reads the settings file again through the desktop storage service
        final Map<String, StorageProvider.StorageObject> read = new TextStorageService().load();

        // Both the value and the local flag must survive the round trip through the settings file.
        assertEquals("321", read.get("ui.navdivider").getValue());
        assertTrue(read.get("ui.navdivider").isLocal());
    }

    @Test
    void nodeEntriesWithoutUsableClassAreSkippedWithWarning() throws Exception {
        IdeConfig.instance();
        // mkdirs creates the config folder on a fresh home and does nothing if it already exists.
        final File config = new File(System.getProperty("app.home"), "config/bad_ide_config.xml");
        config.getParentFile().mkdirs();
        // Four entries: one without a class attribute, a free EtlScenariosNode with persisted id
        // "kept", an AliasesNode whose licence is not held, and one naming a class that does not
        // exist.
        Files.writeString(config.toPath(), "<root><nodes><node nodename=\"no class\"/>"
                + "<node class=\"com.solnolix.ide.node.etl.EtlScenariosNode\" persistedid=\"kept\"/>"
                + "<node class=\"com.solnolix.ide.node.alias.AliasesNode\"/>"
                + "<node class=\"com.solnolix.NoSuchNode\"/></nodes></root>");
        // Collects every record reaching the root logger, so the warnings logged while the file is
        // read can be checked afterwards.
        final List<LogRecord> warnings = new ArrayList<>();
        final Handler handler = new Handler() {
            public void publish(final LogRecord r) { warnings.add(r); }
            public void flush() { }
            public void close() { }
        };
        java.util.logging.Logger.getLogger("").addHandler(handler);
        System.setProperty("ide.config", config.getName());
        try {
            final RootNodeService<?> service = ServiceFactory.getService(RootNodeService.class);
            // populateNode(null, null) is the call these tests use to read the whole tree from the
            // file named by ide.config.
            final IdeNode root = service.populateNode(null, null);

            // the node between the bad ones is read; the others are the top nodes the IDE adds itself
            assertEquals("kept", root.getChildren().stream().filter(n -> n instanceof EtlScenariosNode)
                    .findFirst().get().getPersistedId());
            // Every top child must report a distance to the root of zero or more.
            assertTrue(root.getChildren().stream().allMatch(n -> n.getDistanceToRoot() >= 0));
            // the "alias" licence is not held
            assertTrue(root.getChildren().stream().noneMatch(n -> n instanceof AliasesNode));
            // One warning must mention "class name" for the unusable entries, and another must
            // name AliasesNode for the unlicensed one.
            assertTrue(warnings.stream().anyMatch(r -> r.getMessage().contains("class name")));
            assertTrue(warnings.stream().anyMatch(r -> r.getMessage().contains(AliasesNode.class.getName())));
        } finally {
            // Clearing the property and removing the handler here keeps later tests from reading
            // this file or filling this list, even when an assertion fails.
            System.clearProperty("ide.config");
            java.util.logging.Logger.getLogger("").removeHandler(handler);
        }
    }

    @Test
    void nodeEntriesWithoutLicenceStayInTheFileWhereTheyWereAtTheNextSave() throws Exception {
        IdeConfig.instance();
        final File config = new File(System.getProperty("app.home"), "config/unlicensed_ide_config.xml");
        config.getParentFile().mkdirs();
        // The file nests an unlicensed ContentNode, an unlicensed AliasesNode holding one
        // connection, and the scenarios node holding a folder "Only Stray" whose only child is a
        // FileNode entry.
        Files.writeString(config.toPath(), "<root><nodes>"
                + "<node class=\"com.solnolix.ide.node.file.ContentNode\" persistedid=\"content\"/>"
                + "<node class=\"com.solnolix.ide.node.alias.AliasesNode\" persistedid=\"connections\"><nodes>"
                + "<node class=\"com.solnolix.ide.node.alias.AliasNode\" nodename=\"Stock\" url=\"jdbc:h2:mem:stock\"/>"
                + "</nodes></node>"
                + "<node class=\"com.solnolix.ide.node.etl.EtlScenariosNode\" persistedid=\"scenarios\"><nodes>"
                + "<node class=\"com.solnolix.ide.node.etl.EtlFolderNode\" nodename=\"Only Stray\"><nodes>"
                + "<node class=\"com.solnolix.ide.node.file.FileNode\" nodename=\"notes.txt\"/>"
                + "</nodes></node></nodes></node></nodes></root>");
        System.setProperty("ide.config", config.getName());
        try {
            final IdeNode root = ServiceFactory.getService(RootNodeService.class).populateNode(null, null);
            // A new folder "Monthly" is added under the scenarios node and persisted, and the
            // assertions below read the file that this save wrote.
            final EtlFolderNode folder = new EtlFolderNode();
            folder.setName("Monthly");
            root.getChildren().stream().filter(n -> n instanceof EtlScenariosNode).findFirst().get().addChild(folder);
            folder.persistNode(null);

            // the "content" and "alias" licences are not held: out of the tree, kept in the file in their places
            assertTrue(root.getChildren().stream().noneMatch(n -> n instanceof AliasesNode));
            // The XPath joins the persisted ids of the three top entries with the name of the
            // second entry under scenarios. The unlicensed entries keep positions 1 and 2, and
            // Monthly follows the kept "Only Stray" folder.
            assertEquals("content connections scenarios Monthly", XPathFactory.newInstance().newXPath().evaluate(
                    "concat(/root/nodes/node[1]/@persistedid, ' ', /root/nodes/node[2]/@persistedid, ' ', "
                            + "/root/nodes/node[3]/@persistedid, ' ', /root/nodes/node[3]/nodes/node[2]/@nodename)",
                    new InputSource(config.getPath())));
            // a folder whose only children are kept entries is written with just those
            assertEquals("Only Stray notes.txt", XPathFactory.newInstance().newXPath().evaluate(
                    "concat(/root/nodes/node[3]/nodes/node[1]/@nodename, ' ', /root/nodes/node[3]/nodes/node[1]/nodes/node/@nodename)",
                    new InputSource(config.getPath())));
            // The connection inside the unloaded aliases entry keeps both its name and its URL
            // attribute.
            assertEquals("Stock jdbc:h2:mem:stock", XPathFactory.newInstance().newXPath().evaluate(
                    "concat(/root/nodes/node[2]/nodes/node/@nodename, ' ', /root/nodes/node[2]/nodes/node/@url)",
                    new InputSource(config.getPath())));
        } finally {
            System.clearProperty("ide.config");
        }
    }
}
