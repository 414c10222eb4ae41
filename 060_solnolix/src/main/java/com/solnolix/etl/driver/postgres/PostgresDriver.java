/*
 * Adapts SimpleDriver to PostgreSQL while keeping its ANSI type mapping and statement builders. It
 * swaps in BYTEA and TEXT through the blob and clob hooks, uses limit for row limits, drops
 * objects with if exists and names variables with a v_ prefix. It also names a PL/pgSQL functions
 * class and reports that scripts can be sent as one statement.
 */
package com.solnolix.etl.driver.postgres;

import com.solnolix.etl.driver.SimpleDriver;

/**
 * PostgreSQL dialect.
 */
public class PostgresDriver extends SimpleDriver {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "PostgreSQL";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJdbcDriverClassName() {
        return "org.postgresql.Driver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlPattern() {
        return "jdbc:postgresql://<host>:<port>/<database>";
    }

    /**
     * @return " limit &lt;top&gt;".
     */
    @Override
    public String getTopTrailClause(final int top) {
        return " limit " + top;
    }

    /**
     * @return "drop &lt;kind&gt; if exists &lt;name&gt;".
     */
    @Override
    public String getDropSql(final String kind, final String name) {
        // With if exists, dropping an object that is not there does not fail, unlike the statement
        // written by SimpleDriver.
        return "drop " + kind + " if exists " + name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getBlobType() {
        return "BYTEA";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getClobType() {
        return "TEXT";
    }

    /**
     * Variables of generated PL/pgSQL code are named v_&lt;name&gt;.
     */
    @Override
    public String getVarName(final String name) {
        // Non-word characters become '_' and the result is lower-cased, e.g. Order Id gives
        // v_order_id; null stays null.
        return name == null ? null : "v_" + name.replaceAll("[^\\w]", "_").toLowerCase();
    }

    /**
     * @return PostgresFunctions, which emits PL/pgSQL.
     */
    @Override
    public String getFunctionsClassName() {
        return "com.solnolix.etl.core.function.postgres.PostgresFunctions";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsScripts() {
        return true;
    }
}
