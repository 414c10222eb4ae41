package com.solnolix.etl.sql.service;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.sql.connection.SessionConnectionProvider;
import com.solnolix.service.Service;

import java.util.Map;

/**
 * Runs SQL on a JDBC connection and reads the columns of tables and queries.
 */
public interface SqlService extends Service {
    /**
     * Runs the statements of the request's SQL (split by its parser) one after the other. The
     * result sets become data sets; a failing statement stops the run (unless errors are
     * ignored) and its exception is kept in the result, not thrown.
     */
    SqlResult executeSql(SqlRequest request) throws Exception;

    /**
     * Runs the request's SQL as a script: in one call when the driver supports scripts, else as
     * executeSql.
     */
    SqlResult executeScript(SqlRequest request) throws Exception;

    /**
     * @return the columns (by name, in order) of the query or the table named by the request's
     * SQL.
     */
    Map<String, FieldDef> getMetaData(SqlRequest request) throws Exception;

    /**
     * Cancels the statement running on the session of the provider; null is ignored.
     */
    void cancel(SessionConnectionProvider<Alias> connectionProvider);
}
