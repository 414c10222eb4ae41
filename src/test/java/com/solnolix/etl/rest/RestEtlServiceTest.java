/*
 * Starts one RestEtlServer for the whole class, after setting the Redis host and port as system
 * properties, and calls it through one shared RestEtlServiceClient. Each test makes its in-memory
 * H2 databases with EtlTestSupport.sql, describes them with aliases built by h2, and checks one
 * kind of call through the client. The shared server gets no JWT secret, so those calls pass a
 * null authorization. The token test starts a second server inside withProps, so its secret is set
 * only while that server starts.
 */
package com.solnolix.etl.rest;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.client.RestEtlServiceClient;
import com.solnolix.etl.model.ConnectionAlias;
import com.solnolix.etl.model.DataElement;
import com.solnolix.etl.model.DataRequest;
import com.solnolix.etl.model.DataSetObject;
import com.solnolix.etl.model.DeleteRequest;
import com.solnolix.etl.model.EtlServiceRequest;
import com.solnolix.etl.model.EtlServiceResponse;
import com.solnolix.etl.model.Field;
import com.solnolix.etl.model.FieldsRequest;
import com.solnolix.etl.model.FormatRequest;
import com.solnolix.etl.model.SaveRequest;
import com.solnolix.etl.model.ScriptRequest;
import com.solnolix.etl.model.ScriptResponse;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.WebApplicationException;

import static com.solnolix.etl.EtlTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ETL REST service started by RestEtlServer and called over HTTP through RestEtlServiceClient.
 */
class RestEtlServiceTest {
    /**
     * Integer.getInteger gives 56379 when test.redis.port is unset or not a number.
     */
    static final int REDIS_PORT = Integer.getInteger("test.redis.port", 56379);
    static Server server;
    static RestEtlServiceClient client;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Redis stays set up while this class runs: the engine reads it for every request
        System.setProperty("spring.redis.host", "localhost");
        System.setProperty("spring.redis.port", "" + REDIS_PORT);
        // The Redis properties are set before this call because the server reads its settings when
        // it starts. getUrl then reports the address the client should use.
        server = RestEtlServer.start(0);
        // made as a bean is: the endpoint set after the client (the secured tests give it to the constructor)
        client = new RestEtlServiceClient();
        client.setEndpointUrl(RestEtlServer.getUrl(server));
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before the Redis properties are cleared.
        server.stop();
        System.clearProperty("spring.redis.host");
        System.clearProperty("spring.redis.port");
    }

    /**
     * Starts with system properties set, then restores them, so that the settings the server reads
     * at start do not leak into other tests.
     */
    static Server withProps(final Map<String, String> props, final Callable<Server> start) throws Exception {
        // Only keys that already have a value are remembered. Collectors.toMap throws on null
        // values, so the filter also keeps unset keys out of the map.
        final Map<String, String> old = props.keySet().stream().filter(k -> System.getProperty(k) != null)
                .collect(Collectors.toMap(k -> k, System::getProperty));
        props.forEach(System::setProperty);
        try {
            // The properties are restored right after start returns or throws, so only settings
            // read during start take effect.
            return start.call();
        } finally {
            props.keySet().forEach(k -> {
                // A key that was unset before is cleared rather than set to null, which
                // System.setProperty would reject.
                if (old.containsKey(k)) System.setProperty(k, old.get(k)); else System.clearProperty(k);
            });
        }
    }

    static ConnectionAlias h2(final String db) {
        final ConnectionAlias alias = new ConnectionAlias();
        // DB_CLOSE_DELAY=-1 keeps a named in-memory database alive after its last connection
        // closes. Tables created through sql are therefore still there when the server, in the
        // same JVM, opens the same name.
        alias.setUrl("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        alias.setJdbcDriverClass("org.h2.Driver");
        alias.setUserId("sa");
        alias.setPassword("");
        alias.setSchema("PUBLIC");
        return alias;
    }

    static Connection h2Connection(final String db) throws Exception {
        return DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    /**
     * Builds a scenario that reads the table, ordered by id, from connection src and loads it into
     * a table of the same name on dst. The tests never create the destination table themselves.
     */
    static String copy(final String table) {
        return "<scenario><name>copy</name><sources><source><name>" + table + "</name><extract><connection>src"
                + "</connection><sql>select * from " + table + " order by id</sql></extract></source></sources>"
                + "<destinations><destination><name>" + table + "</name><metadata>true</metadata><load><connection>"
                + "dst</connection></load></destination></destinations></scenario>";
    }

    @Test
    void scenarioLoadsRowsIntoH2Table() throws Exception {
        sql("restsrc", "create table people(id int, name varchar(20))", "insert into people values(1,'ann'),(2,'bob')");
        final EtlServiceRequest request = new EtlServiceRequest();
        request.setCode(copy("people"));
        request.setConnections(Map.of("src", h2("restsrc"), "dst", h2("restdst")));

        // The first argument is the authorization header. It is null here because the shared
        // server was started without a JWT secret.
        final EtlServiceResponse response = client.execute(null, request);

        // The server's exception text is the assertion message, so a failure shows why the run
        // failed.
        assertEquals(0, response.getRetCode(), response.getException());
        // sql returns each row as its values joined with a bar.
        assertEquals(List.of("1|ann", "2|bob"), sql("restdst", "select id, name from people order by id"));

        // The same request is reused with a table that does not exist. The failure comes back as
        // retCode 1 with the table named in the exception text, not as an HTTP error.
        request.setCode(copy("no_such_table"));
        final EtlServiceResponse failed = client.execute(null, request);
        assertEquals(1, failed.getRetCode());
        assertTrue(failed.getException().toUpperCase().contains("NO_SUCH_TABLE"), failed.getException());
    }

    @Test
    void nestedRequestRunsInOuterScenarioWithoutExecuteBlock() throws Exception {
        sql("restnestsrc", "create table parts(id int, name varchar(20))", "insert into parts values(1,'cog')");
        final EtlServiceRequest nested = new EtlServiceRequest();
        nested.setCode(copy("parts"));
        final EtlServiceRequest request = new EtlServiceRequest();
        // The outer scenario has only a name. The nested request sets no connections and runs with
        // the outer request's src and dst.
        request.setCode("<scenario><name>outer</name></scenario>");
        request.setConnections(Map.of("src", h2("restnestsrc"), "dst", h2("restnestdst")));
        request.setNestedRequests(List.of(nested));

        final EtlServiceResponse response = client.execute(null, request);

        assertEquals(0, response.getRetCode(), response.getException());
        assertEquals(List.of("1|cog"), sql("restnestdst", "select id, name from parts"));
    }

    @Test
    void objectsAndFieldsOfH2Connection() throws Exception {
        sql("restmeta", "create table orders(id int not null, note varchar(30))");

        final List<DataSetObject> objects = client.getObjects(null, h2("restmeta"));
        final List<Field> fields = client.getFields(null, new FieldsRequest(h2("restmeta"), "ORDERS"));

        // H2 upper-cases unquoted identifiers. endsWith accepts a name qualified by its schema,
        // and the names joined by commas are the failure message.
        assertTrue(objects.stream().anyMatch(o -> o.getName().endsWith("ORDERS") && o.getType().contains("TABLE")),
                objects.stream().map(DataSetObject::getName).collect(Collectors.joining(",")));
        // Each field is written as name:jdbcType:nullable. Type 4 is java.sql.Types.INTEGER and 12
        // is VARCHAR, and the not null column reports false.
        assertEquals(List.of("ID:4:false", "NOTE:12:true"), fields.stream()
                .map(f -> f.getName() + ":" + f.getJdbcType() + ":" + f.isNullable()).collect(Collectors.toList()));
    }

    @Test
    void objectsAreCachedInRedisUntilCleared() throws Exception {
        // nanoTime gives each run a database name that no earlier run used.
        final String db = "restcache" + System.nanoTime();
        sql(db, "create table t1(id int)");
        final ConnectionAlias alias = h2(db);

        // First call: one table, t1. Adding t2 still gives 1 from the cache. After clearCache the
        // listing is read again and gives 2. The last clearCache removes the entry this test left.
        assertEquals(1, client.getObjectsFromCache(null, alias).size());
        sql(db, "create table t2(id int)");
        assertEquals(1, client.getObjectsFromCache(null, alias).size(), "read from the cache");
        assertTrue(client.clearCache(null, alias));
        assertEquals(2, client.getObjectsFromCache(null, alias).size());
        assertTrue(client.clearCache(null, alias));
    }

    @Test
    void runningRequestIsAliveInRedisUntilKilled() throws Exception {
        // A random id ensures that isAlive and the kill calls refer only to this request.
        final String id = UUID.randomUUID().toString();
        final EtlServiceRequest request = new EtlServiceRequest();
        request.setRequestId(id);
        // Fifty million rows from system_range, loaded with stream="yes", keep the run busy long
        // enough to be seen alive and then killed.
        request.setCode("<scenario><name>long</name><sources><source><name>n</name><extract><connection>src"
                + "</connection><sql>select x from system_range(1, 50000000)</sql></extract></source></sources>"
                + "<destinations><destination><name>n</name><metadata>true</metadata><load stream=\"yes\"><connection>dst"
                + "</connection></load></destination></destinations></scenario>");
        request.setConnections(Map.of("src", h2("restlong"), "dst", h2("restlongdst")));
        // execute blocks until the run ends, so it runs on another thread. Checked exceptions are
        // wrapped because supplyAsync takes a Supplier.
        final CompletableFuture<EtlServiceResponse> run = CompletableFuture.supplyAsync(() -> {
            try {
                return client.execute(null, request);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Polls up to 200 times at 50 ms, about ten seconds in all, until the request shows as
        // alive.
        for (int i = 0; i < 200 && !client.isAlive(null, id); i++)
            Thread.sleep(50);
        assertTrue(client.isAlive(null, id), "the engine marks the running request in Redis");

        // killRequest returns false here. The kill itself is confirmed by the response below.
        assertFalse(client.killRequest(null, id));

        // Waits at most 60 seconds. The killed run ends with retCode 1 and an exception text
        // containing killed.
        final EtlServiceResponse killed = run.get(60, TimeUnit.SECONDS);
        assertEquals(1, killed.getRetCode());
        assertTrue(killed.getException().contains("killed"), killed.getException());
        assertFalse(client.isAlive(null, id));
        assertFalse(client.killRequestWithRedis(null, id), "not running: nothing to flag");
        // Deletes any flag file named for this id in the configured kill folder. File.delete
        // simply returns false if none is there.
        new File(SystemConfig.instance().getKillFolder(), "kill_etl_request_id_" + id).delete();
    }

    @Test
    void dataRunsSelect() throws Exception {
        sql("restdata", "create table items(id int, label varchar(10))", "insert into items values(1,'pen'),(2,'ink')");
        final DataRequest request = new DataRequest();
        request.setAlias(h2("restdata"));
        request.setSql("select id, label from items order by id");
        // With asPojo, each element carries metadata and rows as maps keyed by column name, as the
        // reads below use them.
        request.setAsPojo(true);

        final List<DataElement> data = client.getData(null, request).getData();

        // A single select gives a single DataElement.
        assertEquals(1, data.size());
        assertNull(data.get(0).getErrorMessage());
        assertEquals("LABEL", data.get(0).getDataSet().getMetadata().get(1).getName());
        assertEquals("pen", data.get(0).getDataSet().getData().get(0).get("LABEL"));
        assertEquals("ink", data.get(0).getDataSet().getData().get(1).get("LABEL"));

        request.setSql("select * from missing_table");
        // Bad SQL is reported in the element's errorMessage rather than thrown.
        assertTrue(client.getData(null, request).getData().get(0).getErrorMessage().toUpperCase().contains("MISSING_TABLE"));
    }

    @Test
    void formatsJsonAndSplitText() throws Exception {
        final FormatRequest request = new FormatRequest();
        request.setFormat("json");
        request.setText("{\"a\":[1,2]}");
        // Formatting json indents by two spaces, adds no space after a colon and puts each array
        // element on its own line.
        assertEquals("{\n  \"a\":[\n    1,\n    2\n  ]\n}", client.format(null, request).getText());

        request.setFormat("split");
        request.setText("select 1 from a; select 2 from b");
        // Splitting ends a line after each semicolon and drops the space that followed it.
        assertEquals("select 1 from a;\nselect 2 from b", client.format(null, request).getText());

        request.setFormat("no-such-format");
        // An unknown format is answered with a message, not an error.
        assertEquals("No formatter found", client.format(null, request).getMessage());
    }

    @Test
    void scriptSeesAndChangesTheRequest() throws Exception {
        final ScriptRequest request = new ScriptRequest();
        // The script sees the request as request. Its last expression, 6 * 7, comes back as the
        // text "42", the changed input comes back as output, and success as the success flag.
        request.setScript("request.input = request.input.toUpperCase(); request.success = true; 6 * 7");
        request.setInput("abc");

        final ScriptResponse response = client.executeScript(null, request);

        assertEquals("42", response.getResponse());
        assertEquals("ABC", response.getOutput());
        assertTrue(response.isSuccess());
    }

    @Test
    void savesThenDeletesFile() throws Exception {
        final ConnectionAlias folder = new ConnectionAlias();
        // The trailing slash makes the url a folder, and the file name is taken relative to it.
        // createFolder lets the missing out folder be made.
        folder.setUrl(dir.toString() + "/");
        final SaveRequest save = new SaveRequest();
        save.setDestination(folder);
        save.setFileName("out/note.txt");
        save.setData("hello");
        save.setCreateFolder(true);

        // save returns the full path of the written file, which the later checks read and delete.
        final String name = client.save(null, save);

        assertEquals("hello", Files.readString(Path.of(name)));
        final DeleteRequest delete = new DeleteRequest();
        delete.setDestination(folder);
        delete.setFileName("out/note.txt");
        assertTrue(client.delete(null, delete));
        assertFalse(Files.exists(Path.of(name)));
    }

    @Test
    void messageOfMissingFileNamesIt() throws Exception {
        final DataRequest request = new DataRequest();
        request.setAlias(new ConnectionAlias());
        request.getAlias().setConnectorClassName("com.solnolix.etl.connector.text.TextConnector");
        request.setObjectName("missing.txt");
        // Both a file url and a folder url with the object name give the same text, the full
        // missing path plus "does not exist". It arrives as the body of a WebApplicationException.
        for (String url : new String[]{dir + "/missing.txt", dir + "/"}) {
            request.getAlias().setUrl(url);
            final WebApplicationException ex = assertThrows(WebApplicationException.class,
                    () -> client.getMessage(null, request), url);
            assertEquals(dir + "/missing.txt does not exist", ex.getResponse().readEntity(String.class));
        }
    }

    @Test
    void health() {
        assertEquals("UP", client.health());
    }

    static String token(final String secret, final String id) {
        // Signs with HS256 over the secret's bytes and sets the given id, subject me and an expiry
        // one minute ahead. setId(null) leaves the id out.
        return Jwts.builder().setId(id).setSubject("me").setExpiration(new Date(System.currentTimeMillis() + 60000))
                .signWith(SignatureAlgorithm.HS256, secret.getBytes()).compact();
    }

    @Test
    void tokenSignedWithTheSecretPassesAndAnyOtherGets401() throws Exception {
        // HMAC-SHA256 keys need at least 256 bits, so the secret is longer than 32 bytes.
        final String secret = "a-secret-of-at-least-thirty-two-bytes!";
        final Server secured = withProps(Map.of("etl.framework.jwt.secret", secret), () -> RestEtlServer.start(0));
        try {
            final RestEtlServiceClient securedClient = new RestEtlServiceClient(RestEtlServer.getUrl(secured));
            final ScriptRequest request = new ScriptRequest();
            request.setScript("1");

            // A bearer token signed with the server's secret and carrying an id is accepted.
            assertEquals("1", securedClient.executeScript("Bearer " + token(secret, "1"), request).getResponse());
            // Rejected with NotAuthorizedException: a token signed with another secret, a token
            // without an id, a malformed token, and no header at all.
            for (String bad : new String[]{"Bearer " + token("another-secret-of-at-least-32-bytes!!", "1"),
                    "Bearer " + token(secret, null), "Bearer x.y.z", null})
                assertThrows(NotAuthorizedException.class, () -> securedClient.executeScript(bad, request), bad);
            // health answers UP even on the secured server without a token.
            assertEquals("UP", securedClient.health(), "health needs no token");
        } finally {
            secured.stop();
        }
    }
}
