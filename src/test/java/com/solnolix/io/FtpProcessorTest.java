package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.task.common.FileManagerTask;
import com.solnolix.ide.node.file.RootFtpFolderNode;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import socks.ProxyServer;
import socks.server.ServerAuthenticator;
import socks.server.ServerAuthenticatorNone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files on an FTP server (Apache FtpServer in the test), plain and over TLS, through the "ftp" and
 * "ftps" transports of a connection.
 */
class FtpProcessorTest {
    @TempDir
    Path dir;

    static int freePort() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed so the FTP server or
        // proxy can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a server with user etl/secret whose home is the folder; with a key store it speaks TLS
     * (explicit, AUTH TLS).
     */
    static FtpServer start(final int port, final Path home, final File keyStore) throws Exception {
        final FtpServerFactory server = new FtpServerFactory();
        final ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        // With a null key store the listener speaks plain FTP only.
        if (keyStore != null) {
            final SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keyStore);
            // This password must match the store and key passwords given to keytool in the TLS
            // test.
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
        }
        server.addListener("default", listener.createListener());
        final UserManager users = new PropertiesUserManagerFactory().createUserManager();
        final BaseUser user = new BaseUser();
        user.setName("etl");
        user.setPassword("secret");
        // URL paths are resolved against the home folder, so /out/people.csv is
        // dir/out/people.csv.
        user.setHomeDirectory(home.toString());
        // Without write permission the user could only download, and the uploads the tests make
        // would fail.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        server.setUserManager(users);
        final FtpServer ftp = server.createServer();
        ftp.start();
        return ftp;
    }

    static Alias remote(final String transport, final int port) {
        final Alias alias = IoScenarios.alias("remote", transport, "ftp://localhost:" + port + "/out/people.csv",
                IoScenarios.CSV);
        alias.setUserId("etl");
        alias.setPassword("secret");
        return alias;
    }

    @Test
    void tableGoesToCsvFileOnFtpServerAndBack() throws Exception {
        // The out folder must exist beforehand; a write into a missing folder fails, as the last
        // test shows.
        Files.createDirectory(dir.resolve("out"));
        final int port = freePort();
        final FtpServer server = start(port, dir, null);
        try {
            IoScenarios.roundTrip("ftpio", remote("ftp", port));
            assertTrue(Files.readString(dir.resolve("out/people.csv")).contains("ann"));
        } finally {
            server.stop();
        }
    }

    @Test
    void tableGoesToCsvFileOnFtpsServerTrustedThroughKeyFileAndBack() throws Exception {
        Files.createDirectory(dir.resolve("out"));
        final File keyStore = dir.resolve("server.jks").toFile();
        // keytool from the running JDK makes an RSA key pair for CN=localhost, valid two days, in
        // a JKS store.
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore",
                keyStore.toString(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // keytool exits with 0 only when the store was written; the server cannot start TLS
        // without it.
        assertEquals(0, keytool.waitFor());
        final int port = freePort();
        final FtpServer server = start(port, dir, keyStore);
        try {
            final Alias remote = remote("ftps", port);
            // keyfilename points the client at the server's own key store, so it trusts the
            // server's certificate; passphrase opens that store.
            remote.setParams("keyfilename=" + keyStore + ";passphrase=secret");
            IoScenarios.roundTrip("ftpsio", remote);
            assertTrue(Files.readString(dir.resolve("out/people.csv")).contains("bob"));
        } finally {
            server.stop();
        }
    }

    @Test
    void ftpRootWithProxyReachesTheServerOnlyThroughTheSocksProxy() throws Exception {
        Files.createDirectory(dir.resolve("out"));
        final int port = freePort();
        final int proxyPort = freePort();
        final FtpServer server = start(port, dir, null);
        final RootFtpFolderNode node = new RootFtpFolderNode();
        node.setProxyUrl("127.0.0.1");
        node.setProxyPort(proxyPort);
        final String url = "ftp://localhost:" + port + "/out/";
        // nothing listens on the proxy port yet
        assertThrows(IOException.class, () -> node.getResourceProcessor().connect(url, "etl", "secret", true, null, null));
        final AtomicInteger sessions = new AtomicInteger();
        // startSession returns null for a connection that is not a SOCKS session, so only real
        // sessions are counted.
        final ProxyServer proxy = new ProxyServer(new ServerAuthenticatorNone() {
            @Override
            public ServerAuthenticator startSession(final Socket socket) throws IOException {
                final ServerAuthenticator ret = super.startSession(socket);
                if (ret != null)
                    sessions.incrementAndGet();
                return ret;
            }
        });
        // start blocks while serving, so it runs on its own thread; 5 is the listen backlog, and
        // binding to loopback keeps the proxy local.
        new Thread(() -> proxy.start(proxyPort, 5, InetAddress.getLoopbackAddress())).start();
        try {
            // wait until the proxy listens; a probe that sends nothing is no SOCKS session
            for (int i = 0; i < 100; i++)
                try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
                    break;
                } catch (IOException ex) {
                    Thread.sleep(50);
                }
            // A fresh processor from the node, configured with the proxy settings, does the
            // upload.
            final IoProcessor ftp = node.getResourceProcessor();
            ftp.connect(url, "etl", "secret", true, null, null);
            assertTrue(ftp.put("/out/", "t1.csv", new ByteArrayInputStream("a".getBytes())).isContinue());
            ftp.disconnect();
            assertEquals("a", Files.readString(dir.resolve("out/t1.csv")));
            // Two sessions mean the upload's data channel also went through the proxy, not only
            // the control channel.
            assertEquals(2, sessions.get(), "the control and the data connection");
        } finally {
            proxy.stop();
            server.stop();
        }
    }

    @Test
    void saveIntoMissingFolderFailsWithItsMessage() throws Exception {
        Files.createDirectory(dir.resolve("out"));
        final int port = freePort();
        final FtpServer server = start(port, dir, null);
        try {
            // The false argument asks the write not to make the folder, so writing under missing/
            // must fail, with a message naming the file as given.
            final Exception ex = assertThrows(Exception.class,
                    () -> FileManagerTask.write(remote("ftp", port), "missing/t1.csv", "a", false));
            assertEquals("Cannot write missing/t1.csv", ex.getMessage());
        } finally {
            server.stop();
        }
    }
}
