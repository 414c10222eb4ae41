/*
 * Runs Tomcat's WebdavServlet, writable, in an embedded Tomcat on a free port before each test,
 * and stops and destroys the server afterwards. The servlet serves the temporary root folder at
 * the context root. One test round-trips a CSV file through the WebDAV transport and checks the
 * file on disk. The other saves a file with FileManagerTask into the out folder, which already
 * exists.
 */
package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.task.common.FileManagerTask;
import org.apache.catalina.Context;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files on a WebDAV server (Tomcat's WebDAV servlet, embedded in the test) through the
 * WebdavProcessor transport.
 */
class WebdavProcessorTest {
    @TempDir
    Path dir;
    Path root;
    Tomcat tomcat;
    Alias remote;

    @BeforeEach
    void start() throws Exception {
        // root is the out folder and its parent is the document base, so the URL path /out/ maps
        // to root.
        root = Files.createDirectories(dir.resolve("root/out"));
        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.resolve("tomcat").toString());
        tomcat.setHostname("localhost");
        tomcat.setPort(0);
        final Context context = tomcat.addContext("", root.getParent().toString());
        // The servlet is read-only by default; readonly false lets it accept writes such as PUT
        // and MKCOL.
        Tomcat.addServlet(context, "dav", new WebdavServlet()).addInitParameter("readonly", "false");
        context.addServletMappingDecoded("/*", "dav");
        // getConnector creates the default connector before start, so Tomcat listens. The local
        // port is read only after start, because port 0 lets the system choose a free one.
        tomcat.getConnector();
        tomcat.start();
        remote = IoScenarios.alias("remote", "com.solnolix.io.WebdavProcessor", "http://localhost:"
                + tomcat.getConnector().getLocalPort() + "/out/people.csv", IoScenarios.CSV);
    }

    @AfterEach
    void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void tableGoesToCsvFileOnWebdavServerAndBack() throws Exception {
        IoScenarios.roundTrip("webdavio", remote);
        assertTrue(Files.readString(root.resolve("people.csv")).contains("ann"));
    }

    @Test
    void saveIntoExistingFolderThatItAsksToMake() throws Exception {
        // The last argument true asks for the folder to be made; the out folder already exists,
        // and the write still succeeds.
        FileManagerTask.write(remote, "t1.csv", "a", true);
        assertEquals("a", Files.readString(root.resolve("t1.csv")));
    }
}
