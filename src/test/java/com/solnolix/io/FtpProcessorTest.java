package com.solnolix.io;

import com.solnolix.etl.common.Alias;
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

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files on an FTP server (Apache FtpServer in the test), plain and over TLS, through the "ftp" and
 * "ftps" transports of a connection.
 */
class FtpProcessorTest {
    @TempDir
    Path dir;

    static int freePort() throws Exception {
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
        if (keyStore != null) {
            final SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keyStore);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
        }
        server.addListener("default", listener.createListener());
        final UserManager users = new PropertiesUserManagerFactory().createUserManager();
        final BaseUser user = new BaseUser();
        user.setName("etl");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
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
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore",
                keyStore.toString(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        final int port = freePort();
        final FtpServer server = start(port, dir, keyStore);
        try {
            final Alias remote = remote("ftps", port);
            remote.setParams("keyfilename=" + keyStore + ";passphrase=secret");
            IoScenarios.roundTrip("ftpsio", remote);
            assertTrue(Files.readString(dir.resolve("out/people.csv")).contains("bob"));
        } finally {
            server.stop();
        }
    }
}
