/*
 * Opens each file editor the way the IDE does for a file node, through open(), then drives its
 * named buttons and fields on the event thread and checks the file on disk or behind an in-test
 * FTP or SFTP server. The cases are text saving with syntax chosen by extension, a truncated file
 * that must not be saved, the name and size labels of an editor opened from the tree, image zoom,
 * spreadsheet sheets as grids with a condition and an order, and renaming, copying, moving and
 * deleting a file. Commands that open modal dialogs start through later(), so the test thread
 * stays free to find the dialog with dialogWith and answer it. After each test the size limit is
 * removed and left-over dialogs are closed.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.node.file.ContentNode;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.FileNodeFixture;
import com.solnolix.ide.node.file.RootFileFolderNode;
import com.solnolix.ide.node.file.RootFtpFolderNode;
import com.solnolix.ide.node.file.RootSftpFolderNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.ide.widget.nodeselector.view.swing.NodesTree;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.swing.codeeditor.CodeEditor;
import com.solnolix.util.factory.ObjectFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.solnolix.ide.node.file.FileNodeFixture.child;
import static com.solnolix.ide.node.file.FileNodeFixture.dialogWith;
import static com.solnolix.ide.node.file.FileNodeFixture.find;
import static com.solnolix.ide.node.file.FileNodeFixture.later;
import static com.solnolix.ide.node.file.FileNodeFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The file editors (text, image, spreadsheet) and their file commands, driven through their
 * components the way the IDE opens them for a file node.
 */
class FileNodeEditorSwingTest {

    @TempDir
    Path dir;

    @AfterEach
    void restoreSettings() throws Exception {
        // The size limit set by the truncation test is removed so that other tests load whole
        // files; dialogs left by a failed rename or folder pick are closed.
        StorageManager.instance().removeProperty("content.maxfilesize");
        FileNodeFixture.closeDialogs();
    }

    @Test
    void textFileOnFtpSiteOpensWithSyntaxOfItsTypeAndIsSaved() throws Exception {
        // The .sql extension is what the SQL syntax style asserted below is expected to follow.
        Files.writeString(dir.resolve("report.sql"), "select 1 from dual");
        final FtpServer ftp = FileNodeFixture.ftpServer(dir);
        try {
            final RootFtpFolderNode root = FileNodeFixture.inTree(new RootFtpFolderNode(), "/");
            root.setUrl("127.0.0.1:" + FileNodeFixture.ftpPort(ftp));
            root.setUser("joe");
            root.setPassword("secret");
            root.setPassiveMode(true);
            root.expandNode();
            final FileNodeTextEditorSwing editor = open(child(root, "report.sql"));
            final CodeEditor code = find(editor, CodeEditor.class);

            assertEquals("select 1 from dual", code.getText());
            assertEquals(SyntaxConstants.SYNTAX_STYLE_SQL, code.getSyntaxEditingStyle());
            // The text change and the save click share one event-thread call, so the save sees the
            // new text; the result is read straight from the folder the FTP server serves.
            SwingUtilities.invokeAndWait(() -> {
                code.setText("select 2 from dual");
                ((AbstractButton) find(editor, "savefilecmd")).doClick();
            });
            assertEquals("select 2 from dual", Files.readString(dir.resolve("report.sql")));
        } finally {
            ftp.stop();
        }
    }

    @Test
    void truncatedTextFileIsNotSaved() throws Exception {
        // The text is 1503 characters, with END at the end.
        final String text = "x".repeat(1500) + "END";
        Files.writeString(dir.resolve("big.log"), text);
        // The limit is 1, and the editor is expected to load 1024 characters, so the unit is
        // kilobytes: 1024 of 1503 characters load and END is cut off.
        StorageManager.instance().setValue("content.maxfilesize", 1);
        final FileNodeTextEditorSwing editor = open(child(FileNodeFixture.localRoot(dir), "big.log"));
        final CodeEditor code = find(editor, CodeEditor.class);

        assertEquals(1024, code.getText().length(), "the first KB is loaded");
        assertFalse(((AbstractButton) find(editor, "savefilecmd")).isEnabled());
        // the save key stroke of the editor
        SwingUtilities.invokeAndWait(() -> {
            // Besides the disabled button, the action bound to ctrl S in the code editor is looked
            // up and run directly, to show that the key stroke does not write the file either.
            final Object key = code.getInputMap().get(KeyStroke.getKeyStroke("ctrl S"));
            final Action save = code.getActionMap().get(key);
            save.actionPerformed(new ActionEvent(code, ActionEvent.ACTION_PERFORMED, null));
        });
        assertTrue(Files.readString(dir.resolve("big.log")).equals(text), "the file keeps its whole text");
    }

    @Test
    void editorOpenedFromTheTreeShowsNameAndSize() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "12345");
        // The fixture starts the IDE with its own config file and shuts it down when the try block
        // ends.
        try (ConnectionFixture ide = ConnectionFixture.start("file_editor_ide_config.xml")) {
            // the content node type is licensed, so the test puts it in place
            final RootFileFolderNode root = ConnectionFixture.edt(() -> {
                final ContentNode content = new ContentNode();
                final RootFileFolderNode folder = new RootFileFolderNode();
                ConnectionFixture.model().getRootNode().addChild(content);
                content.addChild(folder);
                folder.setFullFileName(dir.toString());
                return folder;
            });
            final Container editor = ide.open(ide.expand(root, "notes.txt"));
            final List<JLabel> labels = new ArrayList<>();
            collect(editor, JLabel.class, labels);

            final List<String> texts = labels.stream().map(JLabel::getText).toList();
            // indexOfSubList requires the four labels to be adjacent in component order: the name
            // caption, the name, the size caption, and "5" for the five bytes written. On failure,
            // the assertion message shows the whole label list.
            assertTrue(java.util.Collections.indexOfSubList(texts, List.of("Name:", "notes.txt", "Size (bytes):", "5")) >= 0,
                    texts.toString());
        }
    }

    @Test
    void imageIsShownAndScaled() throws Exception {
        // An empty 40 by 30 PNG; only its size matters to the assertions.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("logo.png").toFile());
        final FileNodeImageEditorSwing editor = open(child(FileNodeFixture.localRoot(dir), "logo.png"));
        // The image is the first label in the editor that has an icon.
        final JLabel image = first(editor, JLabel.class, l -> l.getIcon() != null);

        assertEquals(40, image.getIcon().getIconWidth());
        // The zoom box is the first combo box whose selected item is an Integer; choosing 50
        // halves the picture, so 40 by 30 becomes 20 by 15.
        SwingUtilities.invokeAndWait(() -> first(editor, JComboBox.class, c -> c.getSelectedItem() instanceof Integer)
                .setSelectedItem(50));
        assertEquals(20, image.getIcon().getIconWidth());
        assertEquals(15, image.getIcon().getIconHeight());
    }

    @Test
    void spreadsheetSheetsAreShownAsGridsWithConditionsAndOrder() throws Exception {
        // The same sheets go into the old and the new Excel format, so the loop checks both
        // readers with the same assertions.
        workbook(new HSSFWorkbook(), dir.resolve("people.xls"));
        workbook(new XSSFWorkbook(), dir.resolve("people.xlsx"));
        final RootFileFolderNode root = FileNodeFixture.localRoot(dir);
        for (String name : List.of("people.xls", "people.xlsx")) {
            final FileNodeAliasEditorSwing editor = open(child(root, name));
            final JTabbedPane sheets = find(editor, JTabbedPane.class);

            assertEquals(List.of("People", "Codes"), List.of(sheets.getTitleAt(0), sheets.getTitleAt(1)), name);
            // The header row gives column names and not data, so the People grid holds Bob, Al and
            // Cy in file order; the Codes grid holds only X1.
            assertEquals(List.of("Bob", "Al", "Cy"), column(sheets, 0), name);
            assertEquals(List.of("X1"), column(sheets, 1), name);
            SwingUtilities.invokeAndWait(() -> {
                // The first field is the condition and the second the order: age > 26 keeps Bob
                // (30) and Al (41) and drops Cy (25), and ordering by name gives Al, Bob.
                fields(editor).get(0).setText("age > 26");
                fields(editor).get(1).setText("name");
                ((AbstractButton) find(editor, "previewfilecmd")).doClick();
            });
            assertEquals(List.of("Al", "Bob"), column(sheets, 0), name);
        }
    }

    @Test
    void fileIsRenamedCopiedAndMovedToAnSftpFolderAndDeleted() throws Exception {
        final Path local = Files.createDirectories(dir.resolve("local"));
        // The SFTP server's root is the site folder, so the SFTP root's "/" is site and inbox is a
        // folder below it.
        final Path site = Files.createDirectories(dir.resolve("site/inbox"));
        Files.writeString(local.resolve("data.txt"), "d");
        Files.writeString(local.resolve("old.log"), "o");
        final SshServer sftp = FileNodeFixture.sftpServer(site.getParent());
        // The stored IDE model is kept and put back in finally, because the test stores its own
        // model under the same key.
        final Object ideModel = StorageManager.instance().getProperty(IdeModel.class.getName());
        try {
            final RootFileFolderNode root = FileNodeFixture.localRoot(local);
            final RootSftpFolderNode siteRoot = new RootSftpFolderNode();
            // The SFTP root is a sibling of the local root under the same content node, which is
            // where the folder picker path begins.
            root.getParent().addChild(siteRoot);
            siteRoot.setName("Site");
            siteRoot.setFullFileName("/");
            siteRoot.setUrl("127.0.0.1:" + sftp.getPort());
            siteRoot.setUser("joe");
            siteRoot.setPassword("secret");
            final IdeModel model = new IdeModel();
            // The grandparent of the local root is the RootNode that inTree created.
            model.setRootNode((RootNode) root.getParent().getParent());
            StorageManager.instance().setValue(IdeModel.class.getName(), model);
            final FileNode file = child(root, "data.txt");
            final FileNodeTextEditorSwing editor = open(file);

            // The command starts through later because its rename dialog is modal; dialogWith then
            // waits for the dialog that holds a text field.
            command(editor, "renamefilecmd");
            final JDialog rename = dialogWith(JTextField.class);
            SwingUtilities.invokeAndWait(() -> {
                FileNodeFixture.find(rename, JTextField.class).setText("notes.txt");
                FileNodeFixture.clickOk(rename);
            });
            // waitFor returns only non-null values, so the check gives true once the node has its
            // new name and null otherwise, polling for up to 20 seconds.
            waitFor(() -> "notes.txt".equals(file.getName()) ? true : null);
            assertTrue(Files.isRegularFile(local.resolve("notes.txt")));
            assertFalse(Files.exists(local.resolve("data.txt")));

            command(editor, "copyfiletocmd");
            pickFolder("Site", "inbox");
            waitFor(() -> Files.exists(site.resolve("notes.txt")) ? true : null);
            assertEquals("d", Files.readString(site.resolve("notes.txt")));
            // A copy must leave the local file in place.
            assertTrue(Files.exists(local.resolve("notes.txt")), "a copy leaves the file");

            command(editor, "movefiletocmd");
            // Picking only Site moves the file to the site folder itself, which is why the check
            // uses site.resolveSibling: the file ends up at site/notes.txt, next to inbox.
            pickFolder("Site");
            waitFor(() -> Files.exists(site.resolveSibling("notes.txt")) ? true : null);
            // The check is inverted: it gives null while the local file still exists, so the wait
            // ends once the move has removed it.
            waitFor(() -> Files.exists(local.resolve("notes.txt")) ? null : true);
            assertFalse(root.getChildren().contains(file), "the moved file leaves its folder");

            final FileNode old = child(root, "old.log");
            // The test expects deleteNode to return true once the file is removed.
            assertTrue(old.deleteNode(null));
            assertFalse(Files.exists(local.resolve("old.log")));
            assertFalse(root.getChildren().contains(old));
        } finally {
            StorageManager.instance().setValue(IdeModel.class.getName(), ideModel);
            sftp.stop();
        }
    }

    /**
     * Opens the editor of the file node as the IDE does when the node is selected.
     */
    static <E extends FileNodeEditorSwing<?>> E open(final FileNode node) throws Exception {
        // The editor class comes from the node, so each file type gets its own editor.
        final E editor = ObjectFactory.instance().get(node.getEditorClass(), true);
        // The fixture IDE has the file as its current node, so refreshes and selections act on
        // this file.
        final FileNodeFixture.Ide ide = new FileNodeFixture.Ide(node);
        final ControllerBundleSwing bundle = new ControllerBundleSwing(node);
        // The steps run in the order the IDE uses, init, registerControls, activate and updateUi,
        // all on the event thread, and the tests read components only after this call returns.
        SwingUtilities.invokeAndWait(() -> {
            try {
                editor.init(bundle.getView(), node, ide);
                editor.registerControls(bundle.getView());
                editor.activate(bundle.getView());
                editor.updateUi();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return editor;
    }

    private static void command(final Container editor, final String name) {
        // The click runs later on the event thread so that a modal dialog it opens does not block
        // the test thread; an exception there is thrown on the event thread and not to the test.
        later(() -> {
            ((AbstractButton) find(editor, name)).doClick();
            return null;
        });
    }

    /**
     * Picks the folder in the node selector: the path below the content node, each step
     * expanded, then OK.
     */
    private static void pickFolder(final String... path) throws Exception {
        // The node selector is found as the shown dialog that holds a NodesTree.
        final JDialog selector = dialogWith(NodesTree.class);
        final NodesTree tree = find(selector, NodesTree.class);
        for (String name : path) {
            // The rows are polled on the event thread because the children of a newly expanded
            // node may appear later; the result is the first row whose node has the name.
            final int row = waitFor(() -> {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    final Object node = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
                    if (node instanceof IdeNode && name.equals(((IdeNode) node).getName()))
                        return i;
                }
                return null;
            });
            SwingUtilities.invokeAndWait(() -> {
                // The row is selected and expanded, so the rows of the next name in the path
                // become visible.
                tree.setSelectionRow(row);
                tree.expandRow(row);
            });
        }
        // The selector's confirming button is found by its component name.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(selector, "selectnodecmd")).doClick());
    }

    /**
     * The People sheet has a name and age header and three rows whose ages are numbers, so the
     * condition age > 26 compares numbers; the Codes sheet has one header and one value.
     */
    private static void workbook(final Workbook book, final Path file) throws Exception {
        final Sheet people = book.createSheet("People");
        final Row header = people.createRow(0);
        header.createCell(0).setCellValue("name");
        header.createCell(1).setCellValue("age");
        final String[] names = {"Bob", "Al", "Cy"};
        final int[] ages = {30, 41, 25};
        for (int i = 0; i < names.length; i++) {
            final Row row = people.createRow(i + 1);
            row.createCell(0).setCellValue(names[i]);
            row.createCell(1).setCellValue(ages[i]);
        }
        final Sheet codes = book.createSheet("Codes");
        codes.createRow(0).createCell(0).setCellValue("code");
        codes.createRow(1).createCell(0).setCellValue("X1");
        try (OutputStream out = Files.newOutputStream(file)) {
            book.write(out);
        }
    }

    private static List<String> column(final JTabbedPane sheets, final int tab) {
        // The component of each tab is expected to be a DataSetViewerSwing grid; the values of its
        // first column are returned as strings.
        final DataSetViewerSwing grid = (DataSetViewerSwing) sheets.getComponentAt(tab);
        final List<String> values = new ArrayList<>();
        for (int row = 0; row < grid.getTable().getRowCount(); row++)
            values.add(String.valueOf(grid.getTable().getValueAt(row, 0)));
        return values;
    }

    /**
     * The conditions and order-by fields of the tool bar, in that order.
     */
    private static List<JTextComponent> fields(final FileNodeAliasEditorSwing editor) {
        final List<JTextComponent> found = new ArrayList<>();
        // Only the editor's first child is searched, depth first, so the condition field comes
        // before the order-by field in the list, which is the order the spreadsheet test relies
        // on.
        collect(editor.getComponent(0), JTextComponent.class, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <C extends Component> C first(final Container parent, final Class<C> type,
                                                final java.util.function.Predicate<C> test) {
        // Every component of the type is collected first and then filtered; if none matches, an
        // AssertionError fails the test.
        final List<C> found = new ArrayList<>();
        collect(parent, type, found);
        return found.stream().filter(test).findFirst().orElseThrow(() -> new AssertionError("no " + type));
    }

    @SuppressWarnings("unchecked")
    private static <C extends Component> void collect(final Component parent, final Class<C> type, final List<C> found) {
        // The parent itself is counted before its children, so the list follows the component tree
        // depth first.
        if (type.isInstance(parent))
            found.add((C) parent);
        if (parent instanceof Container)
            for (Component c : ((Container) parent).getComponents())
                collect(c, type, found);
    }
}
