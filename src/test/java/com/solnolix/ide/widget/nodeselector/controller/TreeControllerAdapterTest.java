/*
 * Starts one IDE window for the whole class with a small ETL tree: a scenarios node holding the
 * folders Sales and Finance, one scenario in each, and two more scenarios directly below it. The
 * tests share that window and its selection, so each sets its own starting point, by clicking
 * gohome or by selecting a node, before it acts. Searches go through the searchstr field and the
 * searchnode drop-down button, whose menu items menu clicks by name. The last test builds a
 * separate IdeModel through NodeSelectorUtils and checks which node types the selector dialog lets
 * be picked.
 */
package com.solnolix.ide.widget.nodeselector.controller;

import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlFolderNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.EtlScenariosNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.ide.widget.nodeselector.view.swing.ExtendedSearchDialogSwing;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.ide.widget.nodeselector.view.swing.NodesTree;
import com.solnolix.ui.swing.common.DropDownButton;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Finding nodes in the IDE's node tree: search, filter, extended search, jump to a top node, and
 * the node selector dialog other apps pick a node with.
 */
class TreeControllerAdapterTest {
    /**
     * Package prefix of the ETL node classes named in the tree XML.
     */
    private static final String ETL = "com.solnolix.ide.node.etl.";

    /**
     * Opened once in start and closed in stop; each test works on this same window.
     */
    private static IdeWindow ide;

    @BeforeAll
    static void start() throws Exception {
        // Each node names its full class; folders and the scenarios node carry a persistedid, the
        // scenarios only the name that search and filter match on.
        ide = IdeWindow.start("node_search_ide_config.xml", "<root><nodes>"
                + "<node class=\"" + ETL + "EtlScenariosNode\" persistedid=\"s\"><nodes>"
                + "<node class=\"" + ETL + "EtlFolderNode\" nodename=\"Sales\" persistedid=\"f1\"><nodes>"
                + "<node class=\"" + ETL + "EtlScenarioNode\" nodename=\"Load Orders\"/></nodes></node>"
                + "<node class=\"" + ETL + "EtlFolderNode\" nodename=\"Finance\" persistedid=\"f2\"><nodes>"
                + "<node class=\"" + ETL + "EtlScenarioNode\" nodename=\"Load Ledger\"/></nodes></node>"
                + "<node class=\"" + ETL + "EtlScenarioNode\" nodename=\"Daily Import\"/>"
                + "<node class=\"" + ETL + "EtlScenarioNode\" nodename=\"Weekly Export\"/>"
                + "</nodes></node></nodes></root>");
    }

    @AfterAll
    static void stop() throws Exception {
        ide.close();
    }

    /** Clicks the item of the search button's menu. */
    private static void menu(final String name) {
        // Items are matched by component name, not by their text; a name with no item clicks
        // nothing.
        for (JMenuItem item : ((DropDownButton) ide.find("searchnode")).getMenuItems())
            if (name.equals(item.getName()))
                item.doClick();
    }

    /**
     * Depth-first search by name that returns the first match in child order, or null; a null
     * children list counts as no children.
     */
    private static IdeNode node(final IdeNode parent, final String name) {
        if (name.equals(parent.getName()))
            return parent;
        for (IdeNode child : parent.getChildren() != null ? parent.getChildren() : List.<IdeNode>of()) {
            final IdeNode found = node(child, name);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void searchSelectsTheFirstMatchOrSaysNothingWasFound() throws Exception {
        // Starts from the home node, since earlier tests leave the shared selection anywhere.
        ide.click("gohome");
        ide.type("searchstr", "ledger");
        ide.click("searchnode");

        // A lower-case part of the name is enough: "ledger" selects Load Ledger.
        assertEquals("Load Ledger", ide.current().getName());

        // A search that finds nothing shows a message box; answer closes it with OK and returns
        // the box's text.
        final String message = IdeWindow.answer(() -> {
            IdeWindow.type((JTextComponent) ide.find("searchstr"), "no such node");
            ((AbstractButton) ide.find("searchnode")).doClick();
        }, JOptionPane.OK_OPTION);

        assertTrue(message.toLowerCase().contains("not found"), message);
        // The failed search leaves the last match selected.
        assertEquals("Load Ledger", ide.current().getName());
    }

    @Test
    void filterHidesTheScenariosThatDoNotMatchUntilCleared() throws Exception {
        ide.click("gohome");
        ide.type("searchstr", "daily");
        // Filtering is a menu item of the search button and runs with the current search string.
        IdeWindow.edt(() -> menu("filternodes"));

        assertTrue(ide.rows().contains("Daily Import"));
        assertFalse(ide.rows().contains("Weekly Export"));
        // folders are not filtered
        assertTrue(ide.rows().containsAll(List.of("Sales", "Finance")));

        // Filtering with an empty search string brings every scenario back.
        ide.type("searchstr", "");
        IdeWindow.edt(() -> menu("filternodes"));

        assertTrue(ide.rows().containsAll(List.of("Daily Import", "Weekly Export")));
    }

    @Test
    void extendedSearchFromRootFindsAnExactNameBeforeTheCurrentNode() throws Exception {
        // Starts on Weekly Export, after Load Orders in tree order, so only a search from the root
        // can reach it.
        ide.select(node(IdeWindow.model().getRootNode(), "Weekly Export"));

        final ExtendedSearchDialogSwing dialog = IdeWindow.dialog(() -> menu("extendedsearchnode"),
                ExtendedSearchDialogSwing.class);
        IdeWindow.edt(() -> {
            IdeWindow.type((JTextComponent) IdeWindow.find(dialog, "nodesearchstr"), "load orders");
            ((AbstractButton) IdeWindow.find(dialog, "exact")).doClick();
            ((AbstractButton) IdeWindow.find(dialog, "root")).doClick();
            ((AbstractButton) IdeWindow.find(dialog, "extendednodesearch")).doClick();
        });

        // A successful extended search closes its dialog.
        assertFalse(dialog.isShowing());
        assertEquals("Load Orders", ide.current().getName());

        // the first entries after the search items jump to the top nodes
        IdeWindow.edt(() -> menu("jumptonode0"));
        // jumptonode0 is the first top node, the scenarios node.
        assertTrue(ide.current() instanceof EtlScenariosNode);
    }

    @Test
    void nodeSelectorLetsOnlyTheAskedNodeTypeBePicked() throws Exception {
        // Every node class of the tree is shown in the selector's model, so the folders are
        // visible but must not be pickable.
        final Map<Class<? extends IdeNode>, Boolean> shown = new HashMap<>();
        shown.put(RootNode.class, true);
        shown.put(EtlScenariosNode.class, true);
        shown.put(EtlFolderNode.class, true);
        shown.put(EtlScenarioNode.class, true);
        final IdeModel model = NodeSelectorUtils.getIdeModel(shown, null, true);
        final Map<Class<? extends IdeNode>, Object> selectable = new HashMap<>();
        // Only EtlScenarioNode is selectable; here only the map's keys matter and the value is
        // null.
        selectable.put(EtlScenarioNode.class, null);
        final IdeNode[] picked = new IdeNode[1];
        // isSelectable accepts every node, so the selectable map alone decides what can be picked.
        final NodeSelectorCallback callback = new NodeSelectorCallback() {
            public boolean isSelectable(final IdeNode node) { return true; }
            public void setNode(final IdeNode node) { picked[0] = node; }
            public boolean isCloseOnOk() { return true; }
            public String getTitle() { return "Pick a scenario"; }
        };

        final NodeSelectorDialogSwing dialog = IdeWindow.dialog(
                () -> NodeSelectorDialogSwing.showDialog(model, selectable, callback), NodeSelectorDialogSwing.class);
        // The selector's tree is named "nodes" followed by the adapter's model suffix.
        final NodesTree tree = IdeWindow.find(dialog, "nodes" + NodeSelectorControllerAdapter.MODEL_SUFFIX);

        IdeWindow.edt(() -> tree.selectNode(node(model.getRootNode(), "Sales")));
        // With a folder selected the select button stays disabled.
        assertFalse(IdeWindow.edt(() -> IdeWindow.find(dialog, "selectnodecmd").isEnabled()));
        IdeWindow.edt(() -> tree.selectNode(node(model.getRootNode(), "Load Orders")));
        assertTrue(IdeWindow.edt(() -> IdeWindow.find(dialog, "selectnodecmd").isEnabled()));
        // Clicking it passes the scenario to setNode, and isCloseOnOk returning true closes the
        // dialog.
        IdeWindow.edt(() -> ((AbstractButton) IdeWindow.find(dialog, "selectnodecmd")).doClick());

        assertEquals("Load Orders", picked[0].getName());
        assertFalse(dialog.isShowing());
    }
}
