package com.solnolix.etl.driver.informix;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.driver.SimpleDriver;
import com.solnolix.util.Utils;

/**
 * IBM Informix dialect.
 */
public class InformixDriver extends SimpleDriver {
    /**
     * @return the database of an Informix URL (the path after host:port, up to ':' or ';'), null
     * if there is none; e.g. "jdbc:informix-sqli://h:1526/sales:INFORMIXSERVER=s" gives "sales".
     */
    public static String getDbName(final Alias alias) {
        final String url = alias != null ? alias.getUrl() : null;

        if (Utils.isNothing(url))
            return null;

        final int start = url.indexOf("//");

        if (start < 0)
            return null;

        final int slash = url.indexOf('/', start + 2);

        if (slash < 0)
            return null;

        int end = slash + 1;

        while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != ';')
            end++;

        final String name = url.substring(slash + 1, end).trim();

        return name.isEmpty() ? null : name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Informix";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJdbcDriverClassName() {
        return "com.informix.jdbc.IfxDriver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlPattern() {
        return "jdbc:informix-sqli://<host>:<port>/<database>:INFORMIXSERVER=<server>";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMetadataClassName() {
        return "com.solnolix.etl.metadata.informix.InformixMetadata";
    }

    /**
     * @return "select first &lt;top&gt; ".
     */
    @Override
    public String getTopSelectClause(final int top) {
        return "select first " + top + " ";
    }

    /**
     * @return null, the limit is in the select clause.
     */
    @Override
    public String getTopTrailClause(final int top) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getBlobType() {
        return "BYTE";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getClobType() {
        return "TEXT";
    }
}
