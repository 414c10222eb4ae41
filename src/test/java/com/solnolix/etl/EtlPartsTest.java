/*
 * Calls the SQL script service and the JDBC metadata reader directly against H2 databases in
 * memory, without a scenario. The script helper wraps a script in an SqlRequest that uses the
 * generic parser and JDBC driver, and the tests inspect the data sets or exception in the
 * SqlResult; the metadata test reads tables and columns of a schema and compares them sorted.
 */
package com.solnolix.etl;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.metadata.JdbcMetadata;
import com.solnolix.etl.metadata.Metadata;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.etl.sql.connection.AliasConnectionProvider;
import com.solnolix.etl.sql.service.SqlRequest;
import com.solnolix.etl.sql.service.SqlResult;
import com.solnolix.etl.sql.service.SqlService;
import com.solnolix.service.ServiceFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.solnolix.etl.EtlTestSupport.h2;
import static com.solnolix.etl.EtlTestSupport.sql;
import static com.solnolix.etl.EtlTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The JDBC layer, called as the IDE's SQL editor and metadata browser call it.
 */
class EtlPartsTest {

    /**
     * The boolean flags of SqlRequest are passed as they stand; each call builds a new parser,
     * driver and connection provider.
     */
    static SqlResult script(final Alias alias, final String sql) throws Exception {
        return ServiceFactory.getService(SqlService.class).executeScript(new SqlRequest(new AliasConnectionProvider(),
                alias, new GenericSqlParser(), new GenericJdbcDriver(), null, sql, false, true, true, true));
    }

    @Test
    void sqlServiceRunsScriptAndReturnsItsResultSets() throws Exception {
        // Four statements separated by ";\n": only the two queries return data sets, so two are
        // expected.
        final SqlResult result = script(h2("db", "script"), "create table t(id int, name varchar(9));\n"
                + "insert into t values(1,'a'),(2,'b');\nselect name from t order by id;\nselect count(*) from t;");

        assertNull(result.getException());
        // The data sets are taken in the order the map returns them, which the checks expect to
        // follow the order of the queries.
        final List<DataSet> sets = new ArrayList<>(result.getDataSets().values());
        assertEquals(2, sets.size());
        assertEquals(List.of("a", "b"), values(sets.get(0)));
        assertEquals(List.of("2"), values(sets.get(1)));
    }

    @Test
    void sqlServiceKeepsTheExceptionOfAFailingStatement() throws Exception {
        final SqlResult result = script(h2("db", "scriptfail"), "select * from missing_table");

        assertNotNull(result.getException());
    }

    @Test
    void jdbcMetadataListsTablesAndColumnsOfSchema() throws Exception {
        // Unquoted names are stored in upper case by H2, so the schema is asked for as "SHOP" and
        // the columns come back as "ID" and "TITLE".
        sql("meta", "create schema shop", "create table shop.item(id int primary key, title varchar(40))",
                "create table shop.client(id int)");
        final Metadata metadata = new JdbcMetadata();
        metadata.init(null, h2("db", "meta"), new GenericJdbcDriver());

        final DataSet tables = metadata.getMetadataByType(null, "SHOP", null, "TABLE");
        // The table is named as schema and table joined by "#".
        final DataSet columns = metadata.getMetadataByType(null, "SHOP", "SHOP#ITEM", "Columns");

        assertEquals(List.of("CLIENT", "ITEM"), column(tables, 0));
        assertEquals(List.of("ID", "TITLE"), column(columns, 0));
    }

    static List<String> column(final DataSet ds, final int col) {
        final List<String> ret = new ArrayList<>();
        for (int row = 0; row < ds.getRecordCount(); row++)
            ret.add(String.valueOf(ds.getFieldValue(row, col)));
        // Sorting in natural order makes the check independent of the order the metadata returns
        // rows in.
        ret.sort(null);
        return ret;
    }
}
