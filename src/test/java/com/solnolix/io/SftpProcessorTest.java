/*
 * Starts a MINA SSHD server on a free loopback port before each test and stops it afterwards. The
 * server is rooted in a temporary folder with an out subfolder and accepts only user etl with
 * password secret. One test round-trips a CSV file through the sftp transport and checks the file
 * on disk. The other reads a file back through EtlService.getMessage and then checks that a strict
 * host key setting makes SftpProcessor.connect fail.
 */
package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.model.ConnectionAlias;
import com.solnolix.etl.model.DataRequest;
import com.solnolix.etl.service.EtlService;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files on an SSH server (MINA SSHD with its SFTP subsystem in the test) through the "sftp"
 * transport of a connection.
 */
class SftpProcessorTest {
    @TempDir
    Path dir;
    SshServer sshd;
    String url;

    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(dir.resolve("root/out"));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated into the temporary folder on first use, so each test gets a
        // new key that no known-hosts file can hold.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        sshd.setPasswordAuthenticator((user, password, session) -> "etl".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The virtual file system maps the SFTP root to dir/root, so the URL path /out/ is
        // dir/root/out on disk.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("root")));
        sshd.start();
        // getPort is read after start, because port 0 lets the system choose the real port.
        url = "sftp://localhost:" + sshd.getPort() + "/out/";
    }

    @AfterEach
    void stop() throws Exception {
        sshd.stop(true);
    }

    @Test
    void tableGoesToCsvFileOnSftpServerAndBack() throws Exception {
        final Alias remote = IoScenarios.alias("remote", "sftp", url + "people.csv", IoScenarios.CSV);
        remote.setUserId("etl");
        remote.setPassword("secret");
        IoScenarios.roundTrip("sftpio", remote);
        assertTrue(Files.readString(dir.resolve("root/out/people.csv")).contains("ann"));
    }

    @Test
    void restServiceReturnsTheMessageOfAFileOnTheServer() throws Exception {
        Files.writeString(dir.resolve("root/out/note.txt"), "hello");
        // The ConnectionAlias is built by hand with the same transport, connector and credentials
        // as the Alias in the other test.
        final ConnectionAlias alias = new ConnectionAlias();
        alias.setUrl(url);
        alias.setTransport("sftp");
        alias.setConnectorClassName(IoScenarios.CSV);
        alias.setUserId("etl");
        alias.setPassword("secret");
        final DataRequest request = new DataRequest();
        request.setAlias(alias);
        request.setObjectName("note.txt");

        // The object name is resolved under the folder URL, so note.txt reads
        // dir/root/out/note.txt.
        assertEquals("hello", new EtlService().getMessage(null, request).getMessage());

        // the host key check asked for in the settings is made: no known host holds the test server's key
        final Exception refused = assertThrows(Exception.class, () -> new SftpProcessor().connect(url, "etl",
                "secret", false, "ssh.StrictHostKeyChecking=yes", null));
        // String.valueOf turns a null exception message into the text "null", so contains is never
        // called on null.
        assertTrue(String.valueOf(refused.getMessage()).contains("reject HostKey"), refused.getMessage());
    }
}
