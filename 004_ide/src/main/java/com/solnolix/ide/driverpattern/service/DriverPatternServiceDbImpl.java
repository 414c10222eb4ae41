/*
 * Stores driver patterns in two tables, reached through the "system" connection of the shared
 * connection factory: one row per pattern in drivers, and one row per class path entry in
 * driver_classpath, ranked by position. persist first removes the rows of patterns in the list's
 * delete set. It then inserts dirty new patterns under a fresh UUID, or updates dirty existing
 * ones and rewrites their class path rows, and commits. On failure it rolls back and clears the
 * ids it handed out. populate reads all patterns ordered by name, then attaches class path rows to
 * them by id, rebuilding each semicolon-joined class path in rank order.
 */
package com.solnolix.ide.driverpattern.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.resource.Resource;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.UpdateArrayList;
import com.solnolix.util.UpdateList;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistent service that loads and updates driver patterns to/from database.
 */
public class DriverPatternServiceDbImpl implements DriverPatternService {
    private static final String GET_DRIVERS_SQL = "select * from drivers order by driver_name";
    /**
     * Ordering by driver id and rank makes populate append the entries of each pattern in the
     * order persist numbered them.
     */
    private static final String GET_DRIVERS_CLASSPATH_SQL = "select * from driver_classpath order by driver_id, rank";

    private static final String DELETE_DRIVERS_SQL = "delete from drivers where driver_id=?";
    private static final String DELETE_CLASSPATH_SQL = "delete from driver_classpath where driver_id=?";

    /**
     * The id is the first parameter here but the last in the update, where it is the WHERE value;
     * the setString indexes in persist follow these column orders.
     */
    private static final String INSERT_DRIVERS_SQL = "insert into drivers (driver_id,driver_name,jdbc_driver,metadata_driver,etl_driver,connector,url_format,alias_reader) values (?,?,?,?,?,?,?,?)";
    private static final String UPDATE_DRIVERS_SQL = "update drivers set driver_name=?,jdbc_driver=?,metadata_driver=?,etl_driver=?,connector=?,url_format=?,alias_reader=? where driver_id=?";

    /**
     * rank holds the zero-based position of the entry within the pattern's semicolon-separated
     * class path.
     */
    private static final String INSERT_CLASSPATH_SQL = "insert into driver_classpath (driver_id,classpath,rank) values (?,?,?)";

    /**
     * {@InheritDoc}
     */
    @Override
    public UpdateList<DriverPattern> persist(final UpdateList<DriverPattern> drivers) throws Exception {
        Connection con = null;

        // Declared outside the try blocks so the outer finally can close whichever statements were
        // prepared.
        PreparedStatement insertDriverSt = null;
        PreparedStatement updateDriverSt = null;
        PreparedStatement insertClassPathSt = null;
        PreparedStatement deleteDriverSt = null;
        PreparedStatement deleteClassPathSt = null;

        // Patterns given a new id in this call; their ids are cleared again on roll back.
        final List<DriverPattern> newDrivers = new ArrayList<DriverPattern>();

        // A null list is returned as is, before any connection is taken.
        if (drivers == null)
            return drivers;

        //get connection from the connection factory
        final ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
                .instance().get(
                        ConnectionFactory.class.getName(), true);

        // The inner try rolls back and rethrows; the outer finally releases the statements and the
        // connection after either commit or rollback.
        try {
            try {
                //get SYSTEM connection
                con = connectionFactory.getConnection("system");

                try {
                    //delete marked as deleted drivers
                    if (drivers.getDeletes().size() > 0) {
                        //create prepared statements
                        deleteClassPathSt = con.prepareStatement(DELETE_CLASSPATH_SQL);

                        deleteDriverSt = con
                                .prepareStatement(DELETE_DRIVERS_SQL);

                        //populates prepared statements
                        for (DriverPattern driver : drivers.getDeletes()) {
                            // A deleted pattern with no persisted id was never stored, so it has
                            // no rows to remove.
                            if (Utils.isNothing(driver.getPersistedId()))
                                continue;

                            // The class path rows of a pattern are queued before its driver row,
                            // and that batch also runs first.
                            deleteClassPathSt.setString(1, driver.getPersistedId());
                            deleteClassPathSt.addBatch();

                            deleteDriverSt.setString(1, driver.getPersistedId());
                            deleteDriverSt.addBatch();
                        }

                        //execute all the statements in batch
                        deleteClassPathSt.executeBatch();
                        deleteDriverSt.executeBatch();
                    }
                } finally {
                    //clean up resources
                    SqlUtils.cleanUpSQLData(deleteDriverSt, null, this);
                    SqlUtils.cleanUpSQLData(deleteClassPathSt, null, this);
                    // Nulling both lets deleteClassPathSt be prepared again below and keeps the
                    // outer finally from closing these statements a second time.
                    deleteDriverSt = null;
                    deleteClassPathSt = null;
                }

                // When the list has no active patterns, nothing below runs but the commit.
                if (drivers != null && drivers.size() > 0) { //there are active drivers in the list
                    //create prepared statements
                    insertDriverSt = con
                            .prepareStatement(INSERT_DRIVERS_SQL);

                    updateDriverSt = con
                            .prepareStatement(UPDATE_DRIVERS_SQL);

                    insertClassPathSt = con.prepareStatement(INSERT_CLASSPATH_SQL);

                    // Prepared again so the old class path rows of updated patterns can be removed
                    // before their new rows are inserted.
                    deleteClassPathSt = con.prepareStatement(DELETE_CLASSPATH_SQL);

                    //iterate through all active drivers
                    for (DriverPattern driver : drivers) {
                        // Clean patterns are skipped entirely, so their driver and class path rows
                        // stay untouched.
                        if (!driver.isDirty()) //only dirty drivers
                            continue;

                        // The new UUID is set on the pattern before any batch runs; it is cleared
                        // again if the transaction is rolled back.
                        if (Utils.isNothing(driver.getPersistedId())) { //it is a new driver
                            //add insert statement
                            driver.setPersistedId(Utils.getUUID());
                            // Recorded so the catch block can clear this id if the transaction
                            // fails.
                            newDrivers.add(driver);

                            // Parameter indexes follow the column list of INSERT_DRIVERS_SQL.
                            insertDriverSt.setString(1, driver.getPersistedId());
                            insertDriverSt.setString(2, driver.getName());
                            insertDriverSt.setString(3, driver.getJdbcDriver());
                            insertDriverSt.setString(4, driver.getMetadataDriver());
                            insertDriverSt.setString(5, driver.getEtlDriver());
                            insertDriverSt.setString(6, driver.getConnectorClassName());
                            insertDriverSt.setString(7, driver.getUrl());
                            insertDriverSt.setString(8, driver.getAliasReaderClassName());

                            insertDriverSt.addBatch();
                        } else { // it is an existing driver
                            //add update statement
                            updateDriverSt.setString(1, driver.getName());
                            updateDriverSt.setString(2, driver.getJdbcDriver());
                            updateDriverSt.setString(3, driver.getMetadataDriver());
                            updateDriverSt.setString(4, driver.getEtlDriver());
                            updateDriverSt.setString(5, driver.getConnectorClassName());
                            updateDriverSt.setString(6, driver.getUrl());
                            updateDriverSt.setString(7, driver.getAliasReaderClassName());
                            // The id is bound last because it is the WHERE parameter of
                            // UPDATE_DRIVERS_SQL.
                            updateDriverSt.setString(8, driver.getPersistedId());

                            updateDriverSt.addBatch();

                            //delete existing class path
                            deleteClassPathSt.setString(1, driver.getPersistedId());
                            // Old class path rows for this id are queued for removal and fresh
                            // ones are inserted below, so the stored class path is replaced, not
                            // merged.
                            deleteClassPathSt.addBatch();
                        }

                        //insert class path into database
                        final String classPath = driver.getClassPath();

                        // No class path rows are added here; for an existing pattern the delete
                        // queued above still runs, so clearing the class path also clears it in
                        // storage.
                        if (Utils.isNothing(classPath))
                            continue;

                        // Only on the server side is the class path added to the running class
                        // path; a failure there is logged and does not stop the save.
                        if (SystemConfig.instance().isServer()) { //on server side add class path
                            try {
                                ClassUtils.addToClassPath(driver.getClassPath(), ";");
                            } catch (Exception ex) {
                                DefaultExceptionHandler.instance().logException(3, getClass(),
                                        Resource.ERROR_ADDING_CLASSPATH.getValue(), ex);
                            }
                        }

                        // The limit of -1 keeps trailing empty entries: "a.jar;b.jar;" yields
                        // "a.jar", "b.jar" and "" with ranks 0, 1 and 2.
                        final String[] tokens = classPath.split(";", -1);

                        for (int i = 0; i < tokens.length; i++) {
                            String token = tokens[i];

                            insertClassPathSt.setString(1, driver.getPersistedId());
                            insertClassPathSt.setString(2, token);
                            insertClassPathSt.setInt(3, i);
                            insertClassPathSt.addBatch();
                        }
                    }

                    //execute all the statements in batch
                    deleteClassPathSt.executeBatch();
                    // Batches run as class path deletes, then driver inserts and updates, then
                    // class path inserts, so the deletes for an updated pattern cannot remove the
                    // rows inserted for it in this call.
                    insertDriverSt.executeBatch();
                    updateDriverSt.executeBatch();
                    insertClassPathSt.executeBatch();
                }

                //commit, also the deletes of a list left empty
                con.commit();

                // The same list object is returned; each newly inserted pattern now carries its
                // generated id.
                return drivers;
            } catch (Exception ex) { //something went wrong - roll back
                // Clearing the ids makes a later retry treat these patterns as new and insert them
                // again.
                for (DriverPattern driver : newDrivers)
                    driver.setPersistedId(null);

                // con is null when getConnection failed, and then there is nothing to roll back.
                if (con != null)
                    con.rollback();

                throw ex;
            }
        } finally {
            SqlUtils.cleanUpSQLData(deleteDriverSt, null, this);
            SqlUtils.cleanUpSQLData(deleteClassPathSt, null, this);
            SqlUtils.cleanUpSQLData(insertDriverSt, null, this);
            SqlUtils.cleanUpSQLData(updateDriverSt, null, this);
            SqlUtils.cleanUpSQLData(insertClassPathSt, null, this);

            // Runs on every exit from the try, including the rethrown failure.
            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public UpdateList<DriverPattern> populate() throws Exception {
        // driversMap indexes the loaded patterns by persisted id for the class path pass below.
        final UpdateArrayList list = new UpdateArrayList();
        final Map<String, DriverPattern> driversMap = new HashMap<String, DriverPattern>();

        Connection con = null;
        PreparedStatement driverSt = null;
        ResultSet driverRs = null;

        PreparedStatement classPathSt = null;
        ResultSet classPathRs = null;

        //get connection from connection factory
        final ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
                .instance().get(
                        ConnectionFactory.class.getName(), true);

        try {
            //get SYSTEM connection which is persistent storage
            con = connectionFactory.getConnection("system");

            driverSt = con.prepareStatement(GET_DRIVERS_SQL);

            //query drivers
            driverRs = driverSt.executeQuery();

            // Rows arrive ordered by driver_name, so the list is sorted by name.
            while (driverRs.next()) { //iterate trough all the drivers
                final DriverPattern driverPattern = (DriverPattern) ObjectFactory
                        .instance().get(
                                DriverPattern.class.getName());

                // A null from the object factory skips the row, so that row's class path entries
                // later find no pattern.
                if (driverPattern == null)
                    continue;

                //the model object is ready - add it to the list
                driverPattern.setPersistedId(driverRs.getString("driver_id"));
                driverPattern.setName(driverRs.getString("driver_name"));
                driverPattern.setJdbcDriver(driverRs.getString("jdbc_driver"));
                driverPattern.setMetadataDriver(driverRs.getString("metadata_driver"));
                driverPattern.setEtlDriver(driverRs.getString("etl_driver"));
                driverPattern.setConnectorClassName(driverRs.getString("connector"));
                driverPattern.setUrl(driverRs.getString("url_format"));
                driverPattern.setAliasReaderClassName(driverRs.getString("alias_reader"));

                list.add(driverPattern);

                driversMap.put(driverPattern.getPersistedId(), driverPattern);
            }

            //query class path
            if (list.size() > 0) {
                // Queried only when at least one pattern was loaded.
                classPathSt = con.prepareStatement(GET_DRIVERS_CLASSPATH_SQL);

                classPathRs = classPathSt.executeQuery();

                while (classPathRs.next()) { //iterator trough all the class paths
                    final String id = classPathRs.getString("driver_id");
                    final String classPath = classPathRs.getString("classpath");

                    // Class path rows whose driver id matches no loaded pattern are ignored.
                    final DriverPattern driverPattern = driversMap.get(id);

                    if (driverPattern == null)
                        continue;

                    // Example: rows "a.jar" (rank 0) and "b.jar" (rank 1) for one id give "a.jar"
                    // and then "a.jar;b.jar".
                    if (Utils.isNothing(driverPattern.getClassPath())) {
                        driverPattern.setClassPath(classPath);
                    } else {
                        driverPattern.setClassPath(driverPattern.getClassPath() + ";" + classPath);
                    }
                }
            }
        } finally {
            //cleanup
            SqlUtils.cleanUpSQLData(driverSt, driverRs, this);
            SqlUtils.cleanUpSQLData(classPathSt, classPathRs, this);

            // Released even when a query throws; the exception still reaches the caller.
            connectionFactory.releaseConnection(con);
        }

        return list;
    }
}
