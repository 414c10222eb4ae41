/*
 * Picks the default port of a JDBC URL from its sub-protocol prefix. GenericUrlParser.setUrl calls
 * getDefaultPort before parsing, so this port stands whenever the URL names none; all parsing is
 * inherited.
 */
package com.solnolix.etl.sql.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL parser for JDBC URLs; the default port follows the sub-protocol (e.g. 5432 for
 * jdbc:postgresql).
 */
public class JdbcUrlParser extends GenericUrlParser {
    /**
     * The linked map keeps the order of the puts, and the first key that starts the lowercased URL
     * wins.
     */
    private static final Map<String, Integer> PORTS = new LinkedHashMap<String, Integer>();

    static {
        PORTS.put("jdbc:postgresql:", 5432);
        PORTS.put("jdbc:pivotal:greenplum:", 5432);
        PORTS.put("jdbc:redshift:", 5439);
        PORTS.put("jdbc:mysql:", 3306);
        PORTS.put("jdbc:mariadb:", 3306);
        PORTS.put("jdbc:sqlserver:", 1433);
        PORTS.put("jdbc:jtds:", 1433);
        PORTS.put("jdbc:oracle:", 1521);
        PORTS.put("jdbc:db2:", 50000);
        PORTS.put("jdbc:informix-sqli:", 1526);
        PORTS.put("jdbc:h2:tcp:", 9092);
    }

    /**
     * Constructor.
     */
    public JdbcUrlParser() {
        // -1 means no default port for unlisted sub-protocols, so SshTunnel rejects them unless
        // the URL names a port.
        super(-1, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDefaultPort(final String url) {
        if (url != null) {
            for (Map.Entry<String, Integer> entry : PORTS.entrySet())
                if (url.toLowerCase().startsWith(entry.getKey()))
                    return entry.getValue();
        }

        return super.getDefaultPort(url);
    }
}
