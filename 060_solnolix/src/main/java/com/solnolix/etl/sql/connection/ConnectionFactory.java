package com.solnolix.etl.sql.connection;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens JDBC connections for connection parameters (an Alias) or for a named connection of the
 * configuration, and closes them again.
 * <p>
 * The JDBC driver class of the alias is loaded through the application class loader
 * (ClassUtils), so drivers added to the class path while the program runs are found. The
 * parameters of the alias ("name=value" pairs) become the JDBC properties, except the jdbc.ssh.*
 * settings of an SSH tunnel (see SshTunnel) and "jdbc.callback", the class name of a
 * ConnectionCallback. After connecting, the init SQL of the alias runs.
 * <p>
 * A named connection is read from the properties connection.&lt;name&gt;.url, .driver, .user,
 * .password, .params and .initsql of SystemConfig (e.g. connection.system.url for "system").
 * <p>
 * Every instance shares the same bookkeeping, so a connection can be released through another
 * instance than the one that opened it.
 */
public class ConnectionFactory {
    /**
     * Prefix of the properties of named connections.
     */
    public static final String NAMED_CONNECTION_PREFIX = "connection.";

    /**
     * Parameter naming the ConnectionCallback class of an alias.
     */
    public static final String CALLBACK_PROP = "jdbc.callback";

    private static final Map<String, Driver> DRIVERS = new ConcurrentHashMap<String, Driver>();
    private static final Map<Connection, ConnectionParams> PARAMS =
            Collections.synchronizedMap(new WeakHashMap<Connection, ConnectionParams>());
    private static final Map<Connection, SshTunnel> TUNNELS =
            Collections.synchronizedMap(new WeakHashMap<Connection, SshTunnel>());

    /**
     * Opens a named connection of the configuration.
     *
     * @param name name of the connection, e.g. "system"
     */
    public Connection getConnection(final String name) throws Exception {
        final Connection con = getConnection(getNamedConnectionParams(name));

        // the services of a named connection commit or roll back their own work
        con.setAutoCommit(false);

        return con;
    }

    /**
     * @return an alias made of the connection.&lt;name&gt;.* properties of SystemConfig.
     * @throws SQLException if no URL is configured for the name
     */
    public Alias getNamedConnectionParams(final String name) throws SQLException {
        final SystemConfig config = SystemConfig.instance();
        final String prefix = NAMED_CONNECTION_PREFIX + name + ".";
        final String url = config.get(prefix + "url");

        if (Utils.isNothing(url))
            throw new SQLException("The connection " + name + " is not configured (property " + prefix + "url)");

        final Alias alias = new Alias();

        alias.setName(name);
        alias.setUrl(url);
        alias.setJdbcDriverClass(config.get(prefix + "driver"));
        alias.setUserId(config.get(prefix + "user"));
        alias.setPassword(config.get(prefix + "password"));
        alias.setParams(config.get(prefix + "params"));
        alias.setInitSql(config.get(prefix + "initsql"));

        return alias;
    }

    /**
     * Opens a connection for the parameters, which must be an Alias.
     */
    public Connection getConnection(final ConnectionParams params) throws Exception {
        if (!(params instanceof Alias))
            throw new SQLException("No JDBC connection parameters");

        Alias alias = (Alias) params;
        Properties props = Utils.getProperties(alias.getParams());

        ConnectionCallback callback = null;
        boolean callAfter = false;

        if (!Utils.isNothing(props.getProperty(CALLBACK_PROP))) {
            callback = (ConnectionCallback) ObjectFactory.instance().get(props.getProperty(CALLBACK_PROP), true);

            final TypedKeyValue<TypedKeyValue<Properties, Alias>, Boolean> ret = callback.before(alias, props);

            if (ret != null) {
                if (ret.getKey() != null) {
                    props = ret.getKey().getKey() != null ? ret.getKey().getKey() : props;
                    alias = ret.getKey().getValue() != null ? ret.getKey().getValue() : alias;
                }

                callAfter = Boolean.TRUE.equals(ret.getValue());
            }
        }

        if (Utils.isNothing(alias.getUrl()))
            throw new SQLException("The connection " + Utils.makeString(alias.getName()) + " has no URL");

        final SshTunnel tunnel = new SshTunnel(alias.getUrl(), props, new JdbcUrlParser());
        final Properties jdbcProps = new Properties();

        for (String name : props.stringPropertyNames())
            if (!name.startsWith(SshTunnel.PREFIX) && !CALLBACK_PROP.equals(name))
                jdbcProps.setProperty(name, props.getProperty(name));

        if (!Utils.isNothing(alias.getUserId()))
            jdbcProps.setProperty("user", alias.getUserId());

        if (alias.getPassword() != null)
            jdbcProps.setProperty("password", alias.getPassword());

        Connection con = null;

        try {
            con = connect(alias.getJdbcDriverClass(), tunnel.getUrl(), jdbcProps);

            final boolean initialized = callback != null && callAfter && callback.after(con, alias, props);

            if (!initialized && !Utils.isNothing(alias.getInitSql()))
                runInitSql(con, alias.getInitSql());
        } catch (Exception ex) {
            if (con != null)
                close(con);

            tunnel.close();

            throw ex;
        }

        PARAMS.put(con, alias);

        if (tunnel.isSsh())
            TUNNELS.put(con, tunnel);

        return con;
    }

    private static Connection connect(final String driverClass, final String url, final Properties props)
            throws Exception {
        if (Utils.isNothing(driverClass))
            return DriverManager.getConnection(url, props);

        Driver driver = DRIVERS.get(driverClass.trim());

        if (driver == null) {
            // DriverManager refuses drivers of other class loaders, so the driver is called directly
            driver = (Driver) ClassUtils.forName(driverClass.trim()).getDeclaredConstructor().newInstance();

            DRIVERS.put(driverClass.trim(), driver);
        }

        final Connection con = driver.connect(url, props);

        if (con == null)
            throw new SQLException("The driver " + driverClass + " does not accept the URL " + url);

        return con;
    }

    private static void runInitSql(final Connection con, final String initSql) throws SQLException {
        try (Statement st = con.createStatement()) {
            for (String sql : new GenericSqlParser().split(initSql))
                st.execute(sql);
        }
    }

    /**
     * @return the parameters a connection of this factory was opened with, null if unknown.
     */
    public ConnectionParams getConnectionParams(final Connection connection) {
        return connection != null ? PARAMS.get(connection) : null;
    }

    /**
     * Closes a connection (and its SSH tunnel); errors are logged. Null is ignored.
     */
    public void releaseConnection(final Connection connection) {
        if (connection == null)
            return;

        PARAMS.remove(connection);

        close(connection);

        final SshTunnel tunnel = TUNNELS.remove(connection);

        if (tunnel != null)
            tunnel.close();
    }

    private void close(final Connection connection) {
        try {
            if (!connection.isClosed())
                connection.close();
        } catch (Exception ex) {
            Logger.log(2, this, "Error closing connection", ex);
        }
    }

    /**
     * @return true if the connection is open and in a transaction (auto commit off), so commit
     * and rollback apply.
     */
    public boolean isReadyToCommit(final Connection connection) {
        try {
            return connection != null && !connection.isClosed() && !connection.getAutoCommit();
        } catch (SQLException ex) {
            return false;
        }
    }
}
