/*
 * Builds a settings form from an XML file written at test time, with two groups: "all" holds one
 * item of each control type, "more" a single string item. Form feeds that file to XmlControlParser
 * when populate is called, and its groupSelected action switches the group shown. The test wires a
 * SwingViewImpl, ControllerImpl and ControlPanelSwing together, checks each control's default,
 * enters new values, picks a connection in the node selector dialog, and then reads every value
 * back from the ControlModel. Controls and model entries are named by group key followed by item
 * key, so item flag of group all is allflag.
 */
package com.solnolix.ide.widget.controlpanel;

import com.solnolix.etl.common.Alias;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlControlParser;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.ide.widget.controlpanel.view.swing.ControlPanelSwing;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingViewImpl;
import com.solnolix.ui.swing.common.SelectFieldSwing;
import com.solnolix.ui.swing.common.TCalendar;
import com.solnolix.ui.swing.image.ImagePanelSwing;
import com.solnolix.ui.swing.keystrokeeditor.KeyStrokeEditor;
import com.solnolix.ui.swing.listeditor.ListEditor;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A settings form generated from XML with an item of every control type: each shows its default
 * and hands what the user enters to the form's model as a value of its type.
 */
public class ControlPanelSwingTest {

    /**
     * The form's adapter, as the settings and driver forms have: the model is parsed from the XML.
     * Public, so the view reaches its command.
     */
    public static class Form extends ControlPanelControllerAdapter {
        /**
         * Path of the XML file the model is parsed from.
         */
        private final String _file;

        Form(final String file) {
            _file = file;
        }

        @Override
        public void populate(final Controller controller) throws Exception {
            // The parsed model replaces the adapter's model; the test calls this before init.
            setModel(populate(new XmlControlParser(), new XmlParserParams(_file)));
        }

        /** The group list is named after the model's groups attribute. */
        @ViewAction(name = XmlControlParser.BaseManagerModel.BASE_MANAGER_GROUPS)
        public boolean groupSelected(final Controller controller, final Object source, final String name) {
            // Delegates to the adapter's selectGroup; the ViewAction name ties this method to the
            // JList named BASE_MANAGER_GROUPS.
            return selectGroup(controller, source, name);
        }
    }

    @Test
    void everyControlTypeShowsItsDefaultAndStoresTheValueEntered() throws Exception {
        // The logo item's default must name a real image file, so a 4 by 3 PNG is written first;
        // its bytes are later compared with what the image control holds.
        final File image = File.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        final File xml = File.createTempFile("every_control", ".xml");
        // Count uses format "#" so 42 shows and stores without decimals; the list item joins its
        // entries with ";", which is checked later as a.jar;b.jar. The calendar, datetime, code,
        // list, scriptsfolder and alias items have no default.
        Files.writeString(xml.toPath(), "<settings><groups><group key=\"all\" name=\"Every control\"><items>"
                + "<item type=\"label\" key=\"title\" default=\"Connection settings\" bold=\"true\"/>"
                + "<item type=\"boolean\" key=\"flag\" label=\"Flag:\" default=\"true\"/>"
                + "<item type=\"string\" key=\"text\" label=\"Text:\" default=\"abc\"/>"
                + "<item type=\"number\" key=\"count\" label=\"Count:\" format=\"#\" default=\"5\"/>"
                + "<item type=\"select\" key=\"mode\" label=\"Mode:\" default=\"b\"><select>"
                + "<option key=\"a\" description=\"Mode A\"/><option key=\"b\" description=\"Mode B\"/></select></item>"
                + "<item type=\"calendar\" key=\"day\" label=\"Day:\" format=\"yyyy-MM-dd\"/>"
                + "<item type=\"datetime\" key=\"at\" label=\"At:\" format=\"yyyy-MM-dd HH:mm\"/>"
                + "<item type=\"code\" key=\"sql\" label=\"SQL:\" lang=\"sql\"/>"
                + "<item type=\"list\" key=\"jars\" label=\"Jars:\" separator=\";\"/>"
                + "<item type=\"keystroke\" key=\"key\" label=\"Key:\" default=\"Ctrl F5\"/>"
                + "<item type=\"image\" key=\"logo\" label=\"Logo:\" default=\"" + image.getPath() + "\"/>"
                + "<item type=\"scriptsfolder\" key=\"scripts\" label=\"Scripts:\"/>"
                + "<item type=\"alias\" key=\"conn\" label=\"Connection:\"/>"
                + "</items></group><group key=\"more\" name=\"More\"><items>"
                + "<item type=\"string\" key=\"note\" label=\"Note:\"/></items></group></groups></settings>");

        // the IDE holds the connections the connection field offers
        try (ConnectionFixture ide = ConnectionFixture.start("control_panel_ide_config.xml")) {
            // An H2 connection named orders, which the alias control's selector dialog later
            // offers.
            ide.addConnection("orders", "org.h2.Driver", "jdbc:h2:mem:orders", "sa");
            final Form form = new Form(xml.getPath());
            final JFrame frame = edt(() -> {
                final View view = new SwingViewImpl();
                final Controller controller = new ControllerImpl();
                controller.setMasterModel(new ModelImpl());
                controller.setMasterView(view);
                // The panel takes the groups attribute's name, which is the name the group list is
                // later found by.
                final ControlPanelSwing panel = new ControlPanelSwing(XmlControlParser.BaseManagerModel.BASE_MANAGER_GROUPS);
                form.setControlPanelView(panel);
                form.populate(controller);
                form.init(view);
                final JFrame f = new JFrame("form");
                f.add(panel);
                f.setSize(900, 800);
                f.setVisible(true);
                return f;
            });
            // Lets the shown frame finish laying out before any control is read.
            ConnectionFixture.settle();
            // The model is fetched once; it is read again after the edits below, so it must be the
            // same object the controls write to.
            final ControlModel model = form.getModel();

            // the defaults, shown
            run(() -> {
                final JLabel title = find(frame, "alltitle");
                assertEquals("Connection settings", title.getText());
                // bold="true" shows as the BOLD bit of the font style, tested with a mask because
                // the style may carry other bits.
                assertTrue((title.getFont().getStyle() & Font.BOLD) != 0);
                assertTrue(((JCheckBox) find(frame, "allflag")).isSelected());
                assertEquals("abc", ((JTextComponent) find(frame, "alltext")).getText());
                assertEquals("5", ((JTextComponent) find(frame, "allcount")).getText());
                // The combo shows the option's description, Mode B, while the model later holds
                // the option's key.
                assertEquals("Mode B", String.valueOf(((JComboBox<?>) find(frame, "allmode")).getSelectedItem()));
                assertEquals("Ctrl F5", ((KeyStrokeEditor) find(frame, "allkey")).getValue());
                // Only the lengths are compared here; the full bytes are compared after the edits.
                assertEquals(image.length(), ((ImagePanelSwing) find(frame, "alllogo")).getValue().length);
                final JTextComponent scripts = find(frame, "allscripts");
                // The scripts folder field is read-only and shows a path ending in scripts/.
                assertTrue(scripts.getText().endsWith("scripts/") && !scripts.isEditable());
            });

            // what the user enters
            run(() -> {
                ((AbstractButton) find(frame, "allflag")).doClick();
                type(find(frame, "alltext"), "xyz");
                type(find(frame, "allcount"), "42");
                ((JComboBox<?>) find(frame, "allmode")).setSelectedIndex(0);
                // Date fields are formatted text fields, whose value changes only on commitEdit;
                // commit sets the text and forces that.
                commit(((TCalendar) find(frame, "allday")).getTextField(), "2024-05-01");
                commit(find(frame, "allat"), "2024-05-01 10:30");
                type(find(frame, "allsql"), "select 1");
                ((ListEditor) find(frame, "alljars")).addValue("a.jar");
                ((ListEditor) find(frame, "alljars")).addValue("b.jar");
                ((KeyStrokeEditor) find(frame, "allkey")).setValue("Alt F7");
            });
            // the connection field asks for a connection of the IDE's tree
            final NodeSelectorDialogSwing selector = ConnectionFixture.dialog(
                    () -> ((SelectFieldSwing<?>) find(frame, "allconn")).getButton().doClick(),
                    NodeSelectorDialogSwing.class);
            // getRowCount counts only visible rows and grows as rows expand, so the first loop
            // also opens nested nodes; the second loop can then find orders below its parents.
            run(() -> {
                final JTree tree = find(selector.getContentPane(), JTree.class);
                for (int row = 0; row < tree.getRowCount(); row++)
                    tree.expandRow(row);
                for (int row = 0; row < tree.getRowCount(); row++)
                    if (nodeName(tree, row).equals("orders"))
                        tree.setSelectionRow(row);
                ((AbstractButton) find(selector.getContentPane(), "selectnodecmd")).doClick();
            });
            // Lets the chosen connection reach the field and the model before the checks.
            ConnectionFixture.settle();

            // Each value comes back in its control's type: a Boolean, a String, a Number for
            // count, and the option key "a" rather than its description Mode A.
            assertEquals(false, model.access("allflag"));
            assertEquals("xyz", model.access("alltext"));
            assertEquals(42, ((Number) model.access("allcount")).intValue());
            assertEquals("a", model.access("allmode"));
            // Both date items hold a Date; formatting it with the XML's pattern compares only the
            // fields that were entered.
            assertEquals("2024-05-01", new SimpleDateFormat("yyyy-MM-dd").format((Date) model.access("allday")));
            assertEquals("2024-05-01 10:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) model.access("allat")));
            assertEquals("select 1", model.access("allsql"));
            // The list's two entries are stored joined by the ";" separator from the XML.
            assertEquals("a.jar;b.jar", model.access("alljars"));
            assertEquals("Alt F7", model.access("allkey"));
            // The image control stores the whole file's bytes, not its path.
            assertArrayEquals(Files.readAllBytes(image.toPath()), (byte[]) model.access("alllogo"));
            assertEquals("orders", ((Alias) model.access("allconn")).getName());
            // The selected alias is stored as an Alias object, while the field shows only its
            // name.
            assertEquals("orders", edt(() -> ((SelectFieldSwing<?>) find(frame, "allconn")).getField().getText()));

            // the group list switches the form to the other group and back
            run(() -> ((JList<?>) find(frame, XmlControlParser.BaseManagerModel.BASE_MANAGER_GROUPS)).setSelectedIndex(1));
            // Only the selected group's controls are in the frame: after switching, morenote is
            // found and alltext is not.
            assertTrue(edt(() -> find(frame, "morenote") != null && find(frame, "alltext") == null));
            run(() -> ((JList<?>) find(frame, XmlControlParser.BaseManagerModel.BASE_MANAGER_GROUPS)).setSelectedIndex(0));
            // Switching back shows the edited values and not the defaults, so values survive a
            // switch of group.
            assertEquals("xyz", edt(() -> ((JTextComponent) find(frame, "alltext")).getText()));
            assertFalse(edt(() -> ((JCheckBox) find(frame, "allflag")).isSelected()));

            run(frame::dispose);
        }
    }

    /**
     * Returns the name of the IdeNode held in the row's tree node, or "" for rows holding any
     * other object, so the caller's equals never meets null.
     */
    private static String nodeName(final JTree tree, final int row) {
        final Object node = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
        return node instanceof IdeNode ? ((IdeNode) node).getName() : "";
    }

    /** Types into a formatted field and leaves it, which commits the text. */
    private static void commit(final JFormattedTextField field, final String text) {
        field.setText(text);
        try {
            field.commitEdit();
        } catch (java.text.ParseException ex) {
            // A text the field's format rejects fails the test as an AssertionError, so commit
            // itself declares no ParseException.
            throw new AssertionError(ex);
        }
    }
}
