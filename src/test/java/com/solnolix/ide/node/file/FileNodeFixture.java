package com.solnolix.ide.node.file;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.root.RootNode;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the file node tests share: the node tree of a file root, the IDE as the editors see it,
 * and FTP and SFTP servers run inside the test on a folder, user "joe", password "secret".
 */
public final class FileNodeFixture {
    private FileNodeFixture() {
    }

    /**
     * Puts the root, on the path, under a content node of a new node tree.
     */
    public static <R extends RootFolderNode> R inTree(final R root, final String path) {
        final RootNode top = new RootNode();
        final ContentNode content = new ContentNode();
        top.addChild(content);
        content.addChild(root);
        root.setFullFileName(path);
        return root;
    }

    /**
     * A local folder root on the folder, its files listed.
     */
    public static RootFileFolderNode localRoot(final Path folder) throws Exception {
        final RootFileFolderNode root = inTree(new RootFileFolderNode(), folder.toString());
        root.expandNode();
        return root;
    }

    /**
     * The child of the folder with the name.
     */
    @SuppressWarnings("unchecked")
    public static <N extends IdeNode> N child(final IdeNode folder, final String name) {
        return (N) folder.getChildren().stream().filter(n -> n.getName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + folder.getName()));
    }

    /**
     * Starts an FTP server on the folder; stop it with stop().
     */
    public static FtpServer ftpServer(final Path folder) throws Exception {
        final FtpServerFactory factory = new FtpServerFactory();
        final ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        final BaseUser user = new BaseUser();
        user.setName("joe");
        user.setPassword("secret");
        user.setHomeDirectory(folder.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        final FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static int ftpPort(final FtpServer server) {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /**
     * Starts an SFTP server whose root is the folder; stop it with stop().
     */
    public static SshServer sftpServer(final Path folder) throws Exception {
        final SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                Files.createTempFile("hostkey", ".ser")));
        server.setPasswordAuthenticator((user, password, session) -> "joe".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder));
        server.start();
        return server;
    }

    /**
     * The component with the name inside the container, or null.
     */
    @SuppressWarnings("unchecked")
    public static <C extends Component> C find(final Container parent, final String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName()))
                return (C) c;
            if (c instanceof Container) {
                final Component found = find((Container) c, name);
                if (found != null)
                    return (C) found;
            }
        }
        return null;
    }

    /**
     * The first component of the type inside the container, or null.
     */
    @SuppressWarnings("unchecked")
    public static <C extends Component> C find(final Container parent, final Class<C> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c))
                return (C) c;
            if (c instanceof Container) {
                final Component found = find((Container) c, type);
                if (found != null)
                    return (C) found;
            }
        }
        return null;
    }

    /**
     * Runs the code later on the event thread, as a click does; a modal dialog it opens does not
     * hold up the test.
     */
    public static void later(final Callable<?> code) {
        SwingUtilities.invokeLater(() -> {
            try {
                code.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /**
     * Runs the code on the event thread and gives its result.
     */
    public static <T> T onEdt(final Callable<T> code) throws Exception {
        final List<T> result = new java.util.ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(code.call());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return result.get(0);
    }

    /**
     * Waits up to 20 seconds for a value that is not null, computed on the event thread.
     */
    public static <T> T waitFor(final Callable<T> value) throws Exception {
        for (int i = 0; i < 400; i++) {
            final T found = onEdt(value);
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits for a shown dialog that holds a component of the type.
     */
    public static JDialog dialogWith(final Class<? extends Component> type) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find((Container) w, type) != null)
                    return (JDialog) w;
            return null;
        });
    }

    /**
     * Presses the OK button of the dialog.
     */
    public static void clickOk(final Container dialog) {
        okButton(dialog).doClick();
    }

    private static AbstractButton okButton(final Container parent) {
        for (Component c : parent.getComponents()) {
            if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            final AbstractButton found = c instanceof Container ? okButton((Container) c) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Closes the dialogs a failed test left open.
     */
    public static void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    w.dispose();
        });
    }

    /**
     * The IDE as the file editors and dialogs use it: its current node is the current node of the
     * tree, and a refresh reloads the children of that node, as the node tree does.
     */
    public static class Ide extends IdeControllerAdapter {
        private final RootNode _top;

        public Ide(final IdeNode node) {
            super(null);
            IdeNode top = node;
            while (top.getParent() != null)
                top = top.getParent();
            _top = (RootNode) top;
            _top.setCurrentNode(node);
        }

        @Override
        public IdeNode getCurrentNode() {
            return _top.getCurrentNode();
        }

        @Override
        public void selectNode(final IdeNode node) {
            _top.setCurrentNode(node);
        }

        @Override
        public void refreshNode() {
            try {
                getCurrentNode().expandNode();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void displayNode() {
        }

        @Override
        public void closeNode() {
        }

        @Override
        public void deleteNode(final IdeNode node) {
            try {
                node.deleteNode(null);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
