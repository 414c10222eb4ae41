/*
 * Exercises file roots end to end. An FTP root is filled in through its editor's named fields and
 * saved, then its XML element is read back from the node tree file into a fresh node. Local, FTP
 * and SFTP roots list the same temporary folder, which in-test servers serve, and must give the
 * same names, sizes and text. The data-folder root lists the data folder. The helpers read a
 * file's text through its text service, list child names in order and type into a named text
 * field.
 */
package com.solnolix.ide.node.file;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;
import com.solnolix.ide.node.file.service.FileNodeTextService;
import com.solnolix.ide.node.file.view.swing.RootFolderNodeEditorSwing;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.node.root.service.RootNodeService;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.factory.ObjectFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * File roots (the "content" node types, tried through their own classes): a root is defined in
 * its editor and kept in the node tree file, and each kind of root lists its folder.
 */
class RootFolderNodesTest {

    /**
     * JUnit makes a new temporary folder for each test; the FTP and SFTP servers below serve this
     * folder.
     */
    @TempDir
    Path dir;

    @Test
    void ftpRootDefinedInEditorIsSavedAndReadBack() throws Exception {
        IdeConfig.instance();
        // The property gives the node tree its own file name, and any file from an earlier run is
        // deleted so that the XPath lookup below finds only the element this run saves.
        System.setProperty("ide.config", "file_roots_ide_config.xml");
        Files.deleteIfExists(Path.of(SystemConfig.instance().getConfigFolderName(), "file_roots_ide_config.xml"));
        try {
            final RootNodeService<?> service = ServiceFactory.getService(RootNodeService.class);
            final RootNode top = (RootNode) service.populateNode(null, null);
            final ContentNode content = new ContentNode();
            top.addChild(content);
            content.persistNode(null);
            final RootFtpFolderNode root = new RootFtpFolderNode();
            content.addChild(root);
            final IdeModel model = new IdeModel();
            model.setRootNode(top);
            final ControllerBundleSwing bundle = new ControllerBundleSwing(model);
            bundle.getView().getController().registerModel(root);
            final RootFolderNodeEditorSwing editor = ObjectFactory.instance().get(root.getEditorClass(), true);

            // Editor setup, typing and the save click run in one event-thread call, so the save
            // has run when invokeAndWait returns and the file can be read at once.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    editor.init(bundle.getView(), root, new FileNodeFixture.Ide(root));
                    editor.registerControls(bundle.getView());
                    bundle.init();
                    text(editor, "nodename", "Reports site");
                    text(editor, "rootnodeurl", "ftp://files.example:2121");
                    text(editor, "rootnodeuser", "joe");
                    text(editor, "fullfilename", "/pub/reports/");
                    text(editor, "rootnodeproxyurl", "socks.example");
                    ((JCheckBox) FileNodeFixture.find(editor, "rootnodepassivemode")).doClick();
                    ((AbstractButton) FileNodeFixture.find(editor, "saverootfilenode")).doClick();
                } catch (Exception ex) {
                    // The wrapped exception makes invokeAndWait throw an
                    // InvocationTargetException, which fails the test instead of being lost on the
                    // event thread.
                    throw new IllegalStateException(ex);
                }
            });

            // the tree leaves the licensed node type out, so the root reads its saved element itself
            final File file = Path.of(SystemConfig.instance().getConfigFolderName(), "file_roots_ide_config.xml").toFile();
            // Evaluating against an InputSource parses the saved file anew, and the XPath takes
            // the first node element whose class attribute is the FTP root's class name.
            final Node saved = (Node) XPathFactory.newInstance().newXPath().evaluate("//node[@class='"
                    + RootFtpFolderNode.class.getName() + "']", new InputSource(file.getPath()), XPathConstants.NODE);
            final RootFtpFolderNode read = new RootFtpFolderNode();
            // A fresh node is filled from the element, so every value asserted below must come
            // from the file and not from the edited root.
            read.populateNode(new NodeServiceXmlParams(new XmlUtils(file), saved));
            assertEquals("Reports site", read.getName());
            assertEquals("ftp://files.example:2121", read.getUrl());
            assertEquals("joe", read.getUser());
            // The path was typed as "/pub/reports/" with a trailing slash; the test expects it
            // back without one.
            assertEquals("/pub/reports", read.getFullFileName());
            assertEquals("socks.example", read.getProxyUrl());
            assertTrue(read.getPassiveMode());
            // Saving also clears the dirty flag of the root that was edited.
            assertFalse(root.isDirty(), "saved");
        } finally {
            // Cleared in finally so that later tests use the default config file even when an
            // assertion fails.
            System.clearProperty("ide.config");
        }
    }

    @Test
    void eachKindOfRootListsItsFolder() throws Exception {
        // Files are written b.txt before a.sql, so the listing order asserted below cannot come
        // from creation order.
        Files.writeString(dir.resolve("b.txt"), "hello");
        Files.writeString(dir.resolve("a.sql"), "select 1");
        Files.createDirectories(dir.resolve("sub/inner"));
        Files.writeString(dir.resolve("sub/c.xml"), "<c/>");
        // Both servers use port 0 and get a free port, which is read back from each server when
        // the root URLs are built.
        final FtpServer ftp = FileNodeFixture.ftpServer(dir);
        final SshServer sftp = FileNodeFixture.sftpServer(dir);
        try {
            // Remote roots use "/" because each server's home or root is the folder itself.
            final RootFtpFolderNode ftpRoot = FileNodeFixture.inTree(new RootFtpFolderNode(), "/");
            ftpRoot.setUrl("ftp://127.0.0.1:" + FileNodeFixture.ftpPort(ftp));
            ftpRoot.setPassiveMode(true);
            final RootSftpFolderNode sftpRoot = FileNodeFixture.inTree(new RootSftpFolderNode(), "/");
            sftpRoot.setUrl("127.0.0.1:" + sftp.getPort());
            // These are the user and password both servers accept.
            for (RootFolderNode root : List.of(ftpRoot, sftpRoot)) {
                root.setUser("joe");
                root.setPassword("secret");
            }

            for (RootFolderNode root : List.of(FileNodeFixture.inTree(new RootFileFolderNode(), dir.toString()),
                    ftpRoot, sftpRoot)) {
                // Expanding loads the root's children from its folder; the assertions need it
                // before they look at children.
                root.expandNode();
                // The processor type is passed as each assertion's message so that a failure shows
                // which kind of root broke.
                final String kind = root.getProcessorType();
                // Expected order puts the folder first and then the files by name: sub, then
                // a.sql, then b.txt.
                assertEquals(List.of("sub", "a.sql", "b.txt"), names(root), kind);
                final FileNodeText text = FileNodeFixture.child(root, "b.txt");
                // "hello" is five bytes, so the size is 5.
                assertEquals(5L, text.getFileSize(), kind);
                assertEquals("hello", read(text), kind);
                final FolderNode sub = FileNodeFixture.child(root, "sub");
                // The sub folder reports it can be expanded before its children are loaded by
                // expandNode on the next line.
                assertTrue(sub.isExpandable(), kind);
                sub.expandNode();
                assertEquals(List.of("inner", "c.xml"), names(sub), kind);
                assertEquals("<c/>", read(FileNodeFixture.child(sub, "c.xml")), kind);
            }
        } finally {
            ftp.stop();
            sftp.stop();
        }
    }

    @Test
    void homeFolderRootListsTheDataFolder() throws Exception {
        final Path data = Path.of(SystemConfig.instance().getRootDataFolderPath());
        Files.createDirectories(data.resolve("home_root_test"));
        // No path is given; the root finds its folder itself, and the assertion expects the folder
        // name to be the last element of the data folder path.
        final RootDataFolderNode root = FileNodeFixture.inTree(new RootDataFolderNode(), null);
        root.expandNode();
        assertEquals(data.getFileName().toString(), root.getFolderName());
        assertTrue(names(root).contains("home_root_test"));
    }

    /**
     * Looks up the text service under the file's proxy class name, opens the file and returns the
     * key of the TypedKeyValue it gives, which holds the text the tests compare.
     */
    private static Object read(final FileNode file) throws Exception {
        return ((TypedKeyValue<?, ?>) ServiceFactory.getService(FileNodeTextService.class,
                file.getServiceProxyClassName(null)).open(file, null)).getKey();
    }

    /**
     * Names follow the order in which the node keeps its children, so order assertions depend on
     * it.
     */
    private static List<String> names(final IdeNode folder) {
        return folder.getChildren().stream().map(IdeNode::getName).toList();
    }

    /**
     * Finds the component by name and sets its text as typing would; a missing name gives null and
     * then fails with an exception.
     */
    private static void text(final Container parent, final String name, final String value) {
        ((JTextComponent) FileNodeFixture.find(parent, name)).setText(value);
    }

}
