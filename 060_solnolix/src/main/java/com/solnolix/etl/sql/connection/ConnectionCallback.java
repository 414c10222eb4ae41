package com.solnolix.etl.sql.connection;

import com.solnolix.etl.common.Alias;
import com.solnolix.util.TypedKeyValue;

import java.sql.Connection;
import java.util.Properties;

/**
 * Lets a connection type prepare its alias before ConnectionFactory connects (e.g. build the URL
 * from its properties) and work on the connection afterwards. The alias names its callback
 * class in the property "jdbc.callback" of its parameters.
 */
public interface ConnectionCallback {
    /**
     * Called before connecting.
     *
     * @param alias      the alias being connected
     * @param properties its parameters, which also become the JDBC properties
     * @return the properties and alias to connect with, and true if after must be called once
     * connected
     */
    TypedKeyValue<TypedKeyValue<Properties, Alias>, Boolean> before(Alias alias, Properties properties)
            throws Exception;

    /**
     * Called after connecting when before asked for it.
     *
     * @return true if the callback initialised the connection itself, so the alias's init SQL
     * is not run
     */
    boolean after(Connection connection, Alias alias, Properties properties) throws Exception;
}
