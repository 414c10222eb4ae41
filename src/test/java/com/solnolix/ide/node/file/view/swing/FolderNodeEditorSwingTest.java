/*
 * Drives the folder editor and the add-folder and add-file dialogs through their Swing components,
 * against a local folder and against SFTP and FTP servers that serve folders of the temporary
 * directory. Clicks are posted with later, so the test thread stays free while a modal dialog is
 * up. Direct edits of components run through invokeAndWait. waitFor is given checks that yield
 * true once the expected state holds and null before. Each test then checks both the files on disk
 * and the node tree.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.FileNodeFixture;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.ide.node.file.RootFtpFolderNode;
import com.solnolix.ide.node.file.RootSftpFolderNode;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.swing.common.FileSelectField;
import com.solnolix.util.factory.ObjectFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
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
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The folder editor and the add-folder and add-file dialogs, driven through their components.
 */
class FolderNodeEditorSwingTest {

    @TempDir
    Path dir;

    /**
     * Runs after every test, failed ones too, so dialogs one test leaves open are closed before
     * the next test looks up its own dialog by type.
     */
    @AfterEach
    void closeDialogs() throws Exception {
        FileNodeFixture.closeDialogs();
    }

    @Test
    void folderIsListedSortedBySizeAndRenamed() throws Exception {
        // Sizes 300, 20 and 100 bytes give a size order (a.sql, mid.csv, big.txt) that differs
        // from the name order (a.sql, big.txt, mid.csv). zdocs would sort last by name, so both
        // expected lists show the folder kept ahead of the files.
        final Path work = Files.createDirectories(dir.resolve("work"));
        Files.write(work.resolve("big.txt"), new byte[300]);
        Files.write(work.resolve("a.sql"), new byte[20]);
        Files.write(work.resolve("mid.csv"), new byte[100]);
        Files.createDirectories(work.resolve("zdocs"));
        Files.writeString(work.resolve("zdocs/note.txt"), "n");
        final FolderNode folder = child(FileNodeFixture.localRoot(dir), "work");
        folder.expandNode();
        final FileNodeFixture.Ide ide = new FileNodeFixture.Ide(folder);
        final ControllerBundleSwing bundle = new ControllerBundleSwing(ide.getCurrentNode().getRootNode());
        final FolderNodeEditorSwing editor = ObjectFactory.instance().get(folder.getEditorClass(), true);
        // Editor init, control registration and bundle init run in this order on the event thread;
        // checked exceptions are rethrown unchecked so they surface through invokeAndWait and fail
        // the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                editor.init(bundle.getView(), folder, ide);
                editor.registerControls(bundle.getView());
                bundle.init();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The table named currentnode lists the node given to init, with each child's name in
        // column 0.
        final JTable table = find(editor, "currentnode");

        assertEquals(List.of("zdocs", "a.sql", "big.txt", "mid.csv"), column(table));
        later(() -> {
            ((AbstractButton) bundle.getView().getComponent("sortbysizecmd").getComponent()).doClick();
            return null;
        });
        // The new order is polled for rather than asserted at once, since the click was only
        // posted to the event thread.
        waitFor(() -> column(table).equals(List.of("zdocs", "a.sql", "mid.csv", "big.txt")) ? true : null);

        // Selecting the sub-folder makes it the current node, which the rename command acts on and
        // the table then lists.
        final FolderNode docs = child(folder, "zdocs");
        docs.expandNode();
        ide.selectNode(docs);
        later(() -> {
            ((AbstractButton) find(editor, "renamefoldercmd")).doClick();
            return null;
        });
        // The rename dialog is found as the dialog holding a text field; the name is typed and OK
        // pressed in one event-thread task.
        final JDialog rename = dialogWith(JTextComponent.class);
        SwingUtilities.invokeAndWait(() -> {
            find(rename, JTextComponent.class).setText("docs");
            FileNodeFixture.clickOk(rename);
        });
        // After the node takes the new name, the folder must have moved on disk with its content,
        // the node's full path must follow, and the table must list the folder's file.
        waitFor(() -> "docs".equals(docs.getName()) ? true : null);
        assertTrue(Files.isRegularFile(work.resolve("docs/note.txt")));
        assertFalse(Files.exists(work.resolve("zdocs")));
        assertEquals(work.resolve("docs").toString(), Path.of(docs.getFullFileName()).toString());
        assertEquals(List.of("note.txt"), column(table), "the renamed folder is listed again");
    }

    @Test
    void subFolderAddedInDialogIsMadeOnTheSftpSite() throws Exception {
        Files.createDirectories(dir.resolve("in"));
        final SshServer sftp = FileNodeFixture.sftpServer(dir);
        try {
            // The root sits at path / of the site, so the folder added under it gets the full name
            // /2024.
            final RootSftpFolderNode root = FileNodeFixture.inTree(new RootSftpFolderNode(), "/");
            root.setUrl("127.0.0.1:" + sftp.getPort());
            root.setUser("joe");
            root.setPassword("secret");
            root.expandNode();
            final FileNodeFixture.Ide ide = new FileNodeFixture.Ide(root);
            final FolderNode node = new FolderNode();
            // The dialog class comes from the new node and is built on the event thread; addNode
            // is posted with later so the test thread is not held while the dialog is up.
            final FolderNodeAddEditorSwing dialog = FileNodeFixture.onEdt(() -> ObjectFactory.instance().get(node.getAddNodeEditorClass(), true));

            later(() -> {
                dialog.addNode(node, ide);
                return null;
            });
            waitFor(() -> dialog.isShowing() ? true : null);
            SwingUtilities.invokeAndWait(() -> ((JTextComponent) find(dialog, "newfoldernameattr")).setText("2024"));
            later(() -> {
                ((AbstractButton) find(dialog, "addfoldercmd")).doClick();
                return null;
            });

            // Disposal makes the dialog undisplayable, which marks the add as done; the folder
            // then exists in dir, the folder the SFTP server serves.
            waitFor(() -> dialog.isDisplayable() ? null : true);
            assertTrue(Files.isDirectory(dir.resolve("2024")));
            final IdeNode added = ide.getCurrentNode();
            assertEquals("2024", added.getName());
            assertSame(root, added.getParent());
            assertEquals("/2024", ((FolderNode) added).getFullFileName());
        } finally {
            sftp.stop();
        }
    }

    @Test
    void fileAddedInDialogIsUploadedToTheFtpSiteUnlessTooLarge() throws Exception {
        final Path local = Files.createDirectories(dir.resolve("local"));
        final Path site = Files.createDirectories(dir.resolve("site"));
        Files.writeString(site.resolve("old.txt"), "old");
        Files.writeString(local.resolve("report.csv"), "a,b\n1,2\n");
        Files.write(local.resolve("huge.bin"), new byte[3000]);
        final FtpServer ftp = FileNodeFixture.ftpServer(site);
        // With the limit at 2, the 3000-byte huge.bin is refused with a message naming 2K, while
        // the 8-byte report.csv goes through. The setting is global storage, so the finally block
        // removes it.
        StorageManager.instance().setValue("content.maxuploadfilesize", 2);
        try {
            final RootFtpFolderNode root = FileNodeFixture.inTree(new RootFtpFolderNode(), "/");
            root.setUrl("127.0.0.1:" + FileNodeFixture.ftpPort(ftp));
            root.setUser("joe");
            root.setPassword("secret");
            root.setPassiveMode(true);
            root.expandNode();
            final FileNodeFixture.Ide ide = new FileNodeFixture.Ide(root);

            // The refused add leaves the file off the site and keeps the dialog open for another
            // pick; the test disposes it itself.
            final FileNodeAddEditorSwing tooLarge = addFile(ide, local.resolve("huge.bin"));
            final JDialog message = dialogWith(JOptionPane.class);
            final String text = String.valueOf(find(message, JOptionPane.class).getMessage());
            SwingUtilities.invokeAndWait(() -> FileNodeFixture.clickOk(message));
            assertTrue(text.contains("2K"), text);
            assertFalse(Files.exists(site.resolve("huge.bin")));
            assertTrue(tooLarge.isShowing(), "the dialog stays open");
            SwingUtilities.invokeAndWait(tooLarge::dispose);

            // The accepted add disposes the dialog, copies the bytes to the site, makes the file
            // node current and lists it after old.txt among the root's children.
            final FileNodeAddEditorSwing dialog = addFile(ide, local.resolve("report.csv"));
            waitFor(() -> dialog.isDisplayable() ? null : true);
            assertEquals("a,b\n1,2\n", Files.readString(site.resolve("report.csv")));
            final FileNode added = (FileNode) ide.getCurrentNode();
            assertEquals("report.csv", added.getName());
            assertEquals("/report.csv", added.getFullFileName());
            assertEquals(List.of("old.txt", "report.csv"), root.getChildren().stream().map(IdeNode::getName).toList());
        } finally {
            StorageManager.instance().removeProperty("content.maxuploadfilesize");
            ftp.stop();
        }
    }

    /**
     * Opens the add-file dialog, picks the file in the file chooser and presses Add.
     */
    private static FileNodeAddEditorSwing addFile(final FileNodeFixture.Ide ide, final Path file) throws Exception {
        final FileNode node = new FileNode();
        final FileNodeAddEditorSwing dialog = FileNodeFixture.onEdt(() -> ObjectFactory.instance().get(node.getAddNodeEditorClass(), true));
        later(() -> {
            dialog.addNode(node, ide);
            return null;
        });
        waitFor(() -> dialog.isShowing() ? true : null);
        // The field's button opens a modal file chooser, so the click is posted and the chooser is
        // then looked up by the JFileChooser it holds.
        later(() -> {
            find(dialog, FileSelectField.class).getButton().doClick();
            return null;
        });
        final JDialog chooser = dialogWith(JFileChooser.class);
        // The file is set and approved in one event-thread task, as a user's Open would; Add is
        // pressed only once the chooser has hidden.
        SwingUtilities.invokeAndWait(() -> {
            final JFileChooser files = find(chooser, JFileChooser.class);
            files.setSelectedFile(file.toFile());
            files.approveSelection();
        });
        waitFor(() -> chooser.isShowing() ? null : true);
        later(() -> {
            ((AbstractButton) find(dialog, "addfilecmd")).doClick();
            return null;
        });
        // Returns without waiting after Add, so the caller decides what must follow: a message box
        // or the dialog closing.
        return dialog;
    }

    /**
     * Reads column 0 of each row in the table's row order; String.valueOf turns a null cell into
     * "null" rather than failing.
     */
    private static List<String> column(final JTable table) {
        final List<String> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++)
            values.add(String.valueOf(table.getValueAt(row, 0)));
        return values;
    }
}
