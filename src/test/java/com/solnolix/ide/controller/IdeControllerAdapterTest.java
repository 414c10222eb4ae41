/*
 * Starts one IDE window for the whole class on a node tree file that is deleted first, so the tree
 * starts empty. It drives the toolbar by component name through IdeWindow: clicking, typing,
 * selecting and answering confirmation dialogs. The tests share that window and its state, so each
 * begins with the home command to return to the scenarios node. Folders are added there through
 * the add-node menu and saved in their editor. What reached the file is checked by reading the
 * whole tree again through the root node service and searching it by persisted id.
 */
package com.solnolix.ide.controller;

import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlFolderNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.EtlScenariosNode;
import com.solnolix.ide.node.root.service.RootNodeService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.swing.common.TButton;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The node commands of the IDE's tool bar on the free "ETL Scenarios" nodes, as a user runs them
 * in the main window: add, delete, cut and paste, back, forward, home and Refresh All.
 */
class IdeControllerAdapterTest {
    /**
     * Opened once in start and closed in stop, which also restores the ide.config property.
     */
    private static IdeWindow ide;

    @BeforeAll
    static void start() throws Exception {
        ide = IdeWindow.start("node_commands_ide_config.xml", null);
    }

    @AfterAll
    static void stop() throws Exception {
        ide.close();
    }

    /** Clicks the item of the add-node menu for the node type. */
    private static void add(final Class<? extends IdeNode> type) throws Exception {
        IdeWindow.edt(() -> {
            // An item matches when its name ends with the type's simple class name, e.g. a name
            // ending in EtlFolderNode for add(EtlFolderNode.class); every matching item is
            // clicked.
            for (JMenuItem item : ((TButton) ide.find("addnode")).getMenuItems())
                if (item.getName().endsWith(type.getSimpleName()))
                    item.doClick();
        });
    }

    /** Adds a folder under the current node, names it and saves it in its editor. */
    private static IdeNode folder(final String name) throws Exception {
        add(EtlFolderNode.class);
        // The new folder is already the current node with its editor open, so its name is typed
        // into nodename and the save button stores it.
        ide.type("nodename", name);
        ide.click("savecontainerfoldernode");
        return ide.current();
    }

    private static IdeNode stored(final String persistedId) throws Exception {
        // Reads a fresh tree from the node tree file, as the next start would, so only what was
        // saved is seen; null when no node has the id.
        return find(ServiceFactory.getService(RootNodeService.class).populateNode(null, null), persistedId);
    }

    private static IdeNode find(final IdeNode node, final String persistedId) {
        if (persistedId.equals(node.getPersistedId()))
            return node;
        // Depth-first search by persisted id; a null child list counts as empty.
        for (IdeNode child : node.getChildren() != null ? node.getChildren() : List.<IdeNode>of()) {
            final IdeNode found = find(child, persistedId);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void addedFolderIsNamedSavedAndReadBackAtNextStart() throws Exception {
        ide.click("gohome");
        assertTrue(ide.current() instanceof EtlScenariosNode);
        // the menu offers the node types that belong under the current node
        final List<String> items = IdeWindow.edt(() -> ((TButton) ide.find("addnode")).getMenuItems()
                .stream().map(JMenuItem::getText).collect(Collectors.toList()));
        // Under the scenarios node exactly these two items are offered, in this order.
        assertEquals(List.of("Add Scenario Folder", "Add ETL Scenario"), items);

        final IdeNode folder = folder("Reports");

        assertTrue(folder instanceof EtlFolderNode);
        assertTrue(ide.rows().contains("Reports"));
        // the next start reads the node tree file again
        final IdeNode read = stored(folder.getPersistedId());
        assertEquals("Reports", read.getName());
        assertTrue(read.getParent() instanceof EtlScenariosNode);
    }

    @Test
    void deleteAsksFirstAndRemovesTheNodeFromTreeAndFile() throws Exception {
        ide.click("gohome");
        final IdeNode folder = folder("Old Reports");

        // answer clicks delete later on the event thread and replies to the confirmation; with No
        // the folder stays current and shown.
        IdeWindow.answer(() -> ((TButton) ide.find("delnode")).doClick(), JOptionPane.NO_OPTION);
        assertSame(folder, ide.current());
        assertTrue(ide.rows().contains("Old Reports"));

        final String question = IdeWindow.answer(() -> ((TButton) ide.find("delnode")).doClick(), JOptionPane.YES_OPTION);

        // With Yes, the question that was shown names the folder, and the folder leaves the tree,
        // the selection and the re-read file.
        assertTrue(question.contains("Old Reports"));
        assertFalse(ide.rows().contains("Old Reports"));
        assertNotEquals(folder, ide.current());
        assertEquals(null, stored(folder.getPersistedId()));
    }

    @Test
    void cutScenarioIsPastedIntoAFolderAndStoredThere() throws Exception {
        ide.click("gohome");
        final IdeNode target = folder("Monthly");
        ide.click("gohome");
        add(EtlScenarioNode.class);
        final IdeNode scenario = ide.current();
        // a scenario holds no other nodes, so nothing can be added or pasted into it
        assertFalse(ide.enabled("addnode"));

        // Cutting also asks first; once answered Yes, the scenario leaves its parent's children at
        // once, before any paste.
        IdeWindow.answer(() -> ((TButton) ide.find("cutnode")).doClick(), JOptionPane.YES_OPTION);
        assertFalse(scenario.getParent().getChildren().contains(scenario));
        ide.select(target);
        assertTrue(ide.enabled("pastenode"));
        ide.click("pastenode");

        assertSame(scenario, ide.current());
        assertSame(target, scenario.getParent());
        final IdeNode storedTarget = stored(target.getPersistedId());
        // The stored folder holds just one child, the scenario under its same persisted id, so the
        // move was written to the file.
        assertEquals(1, storedTarget.getChildren().size());
        assertTrue(storedTarget.getChildren().get(0) instanceof EtlScenarioNode);
        assertEquals(scenario.getPersistedId(), storedTarget.getChildren().get(0).getPersistedId());
        // Paste is disabled again after the one paste.
        assertFalse(ide.enabled("pastenode"));
    }

    @Test
    void backForwardAndHomeFollowTheVisitedNodes() throws Exception {
        ide.click("gohome");
        final IdeNode first = folder("First");
        ide.click("gohome");
        final IdeNode second = folder("Second");

        // The visited nodes run scenarios, First, scenarios, Second, so the first back reaches the
        // scenarios node and the second reaches First.
        ide.click("goback");
        assertTrue(ide.current() instanceof EtlScenariosNode);
        ide.click("goback");
        assertSame(first, ide.current());
        assertTrue(ide.enabled("goforward"));
        ide.click("goforward");
        // Two forward steps retrace scenarios and then Second, the end of the history, which
        // disables forward.
        ide.click("goforward");
        assertSame(second, ide.current());
        assertFalse(ide.enabled("goforward"));
        ide.click("gohome");
        assertTrue(ide.current() instanceof EtlScenariosNode);
    }

    @Test
    void refreshAllReloadsTheTreeFromStorage() throws Exception {
        ide.click("gohome");
        final IdeNode saved = folder("Kept");
        ide.click("gohome");
        add(EtlFolderNode.class);
        final IdeNode unsaved = ide.current();

        // Refresh All rebuilds the model's tree from the file: the saved folder returns under its
        // persisted id, the unsaved one is gone, and the current node is the scenarios node again.
        ide.click("refreshmodel");

        assertEquals("Kept", find(IdeWindow.model().getRootNode(), saved.getPersistedId()).getName());
        assertTrue(ide.rows().contains("Kept"));
        assertFalse(ide.rows().contains(unsaved.getName()));
        assertTrue(ide.current() instanceof EtlScenariosNode);
    }
}
