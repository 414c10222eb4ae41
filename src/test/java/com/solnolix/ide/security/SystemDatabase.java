package com.solnolix.ide.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The "system" database of the IDE's database services in a schema of its own on the test
 * PostgreSQL server, made from the table scripts the parts ship; the IDE reaches it through the
 * connection.system.url property.
 */
public final class SystemDatabase implements AutoCloseable {
    private final String _schema;
    private final String _oldUrl;

    /** The security tables. */
    public static final String SECURITY = "com/solnolix/ide/security/sql/security.sql";

    /**
     * @param schema  schema of the database, dropped again by close
     * @param scripts class path resources of the table scripts
     */
    public SystemDatabase(final String schema, final String... scripts) throws Exception {
        _schema = schema;
        try (Connection con = DriverManager.getConnection(System.getProperty("test.postgres.url"));
             Statement st = con.createStatement()) {
            st.execute("drop schema if exists " + schema + " cascade");
            st.execute("create schema " + schema);
            st.execute("set search_path to " + schema);
            for (String script : scripts)
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(script)) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replaceAll("(?m)^--.*$", "").split(";"))
                        if (!sql.isBlank())
                            st.execute(sql);
                }
        }
        _oldUrl = System.setProperty("connection.system.url", url());
    }

    public String url() {
        return System.getProperty("test.postgres.url") + "&currentSchema=" + _schema;
    }

    /** Runs SQL in the database and commits it. */
    public void execute(final String... sql) throws Exception {
        try (Connection con = DriverManager.getConnection(url()); Statement st = con.createStatement()) {
            for (String s : sql)
                st.execute(s);
        }
    }

    @Override
    public void close() throws Exception {
        if (_oldUrl == null)
            System.clearProperty("connection.system.url");
        else
            System.setProperty("connection.system.url", _oldUrl);
        try (Connection con = DriverManager.getConnection(System.getProperty("test.postgres.url"));
             Statement st = con.createStatement()) {
            st.execute("drop schema if exists " + _schema + " cascade");
        }
    }
}
