/*
 * Loads tables from H2 databases in memory into a PostgreSQL server whose JDBC URL comes from the
 * system property test.postgres.url, then reads the result over plain JDBC. Each test first drops
 * the tables it loads, or recreates them, so a rerun against the same server starts from the same
 * state. The pg alias selects the PostgreSQL ETL driver, and copy from EtlEngineTest builds the
 * scenario, with "h2" as source connection and "pg" as destination.
 */
package com.solnolix.etl;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static com.solnolix.etl.EtlEngineTest.copy;
import static com.solnolix.etl.EtlTestSupport.h2;
import static com.solnolix.etl.EtlTestSupport.run;
import static com.solnolix.etl.EtlTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A load into PostgreSQL through its own driver, which writes PostgreSQL's DDL. The server is the
 * one .ci/run starts (system property test.postgres.url).
 */
class PostgresEtlTest {

    /**
     * The alias name "pg" is the destination connection the tests pass to copy; setting the ETL
     * driver class makes the load go through PostgresDriver.
     */
    static Alias pg(final String url) {
        final Alias pg = new Alias();
        pg.setName("pg");
        pg.setUrl(url);
        pg.setJdbcDriverClass("org.postgresql.Driver");
        pg.setEtlDriverClassname("com.solnolix.etl.driver.postgres.PostgresDriver");
        return pg;
    }

    @Test
    void wordsReservedInPostgresAreQuotedThere() throws Exception {
        final String url = System.getProperty("test.postgres.url");
        // Dropping the table first means the load itself has to create it in PostgreSQL.
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            st.execute("drop table if exists posts");
        }
        // The source columns are named with words that are reserved in SQL, quoted so H2 accepts
        // them.
        sql("rwsrc", "create table posts(id int, \"FROM\" varchar(9), \"TO\" varchar(9), \"USER\" varchar(9),"
                + " \"YEAR\" int, \"VALUE\" varchar(9), \"KEY\" varchar(9))",
                "insert into posts values(1,'ann','bob','cid',2024,'v','k')");

        final EtlResponse response = run(copy("h2", "pg", "posts"), h2("h2", "rwsrc"), pg(url));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select \"FROM\", \"TO\", \"USER\", year, value, key from posts")) {
            assertTrue(rs.next());
            assertEquals("ann|bob|cid|2024|v|k", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3)
                    + "|" + rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getString(6));
        }
    }

    @Test
    void copiesTableIntoPostgresWithItsOwnTypes() throws Exception {
        final String url = System.getProperty("test.postgres.url");
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            st.execute("drop table if exists stock");
        }
        // The second row's price 0.10 checks the scale survives, and its null timestamp checks
        // nulls.
        sql("pgsrc", "create table stock(id int, item varchar(30), price decimal(8,2), checked timestamp)",
                "insert into stock values(1,'bolt',0.25,'2024-05-01 10:00:00'),(2,'nut',0.10,null)");
        final EtlResponse response = run(copy("h2", "pg", "stock"), h2("h2", "pgsrc"), pg(url));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        final List<String> got = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select id, item, price, checked, pg_typeof(price), pg_typeof(checked)"
                     + " from stock order by id")) {
            while (rs.next())
                got.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4)
                        + "|" + rs.getString(5) + "|" + rs.getString(6));
        }
        // 0.10 stays 0.10 because the numeric column keeps scale 2.
        assertEquals(List.of("1|bolt|0.25|2024-05-01 10:00:00|numeric|timestamp without time zone",
                "2|nut|0.10|null|numeric|timestamp without time zone"), got);
    }

    @Test
    void variableNamingLoadFunctionGivesNewKeyAndKeepsOldOne() throws Exception {
        final String url = System.getProperty("test.postgres.url");
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            // The PostgreSQL JDBC driver runs several statements separated by ";" in one execute;
            // the sequence starts at 100, and buyers is created ahead with its new_id column.
            st.execute("drop table if exists buyers; drop table if exists primary_keys_table;"
                    + " drop sequence if exists sq_buyers; create sequence sq_buyers start 100;"
                    + " create table buyers(new_id int, id int, name varchar(20));"
                    + " create table primary_keys_table(field_name varchar(30), pk int, old_pk varchar(30))");
        }
        // The second name contains "$$", which PostgreSQL uses to delimit dollar-quoted strings,
        // and it must arrive unchanged.
        sql("pgfn", "create table buyers(id int, name varchar(20))", "insert into buyers values(10,'ann'),(20,'pay $$ now')");

        // The metadata element is replaced by the variable, so the destination writes into the
        // buyers table created above; new_id is computed by the getPk function from id, using the
        // sequence sq_buyers.
        final EtlResponse response = run(copy("h2", "pg", "buyers").replace("<metadata>true</metadata>",
                "<variables><variable name=\"new_id\" eval=\"id\" table=\"buyers\" function=\"getPk\""
                        + " seq=\"sq_buyers\"/></variables>"), h2("h2", "pgfn"), pg(url));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        final List<String> got = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select b.new_id, b.id, b.name, k.field_name from buyers b"
                     + " join primary_keys_table k on k.pk = b.new_id and k.old_pk = b.id::text order by b.id")) {
            while (rs.next())
                got.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
        }
        // Ordered by the old id, 10 gets 100 and 20 gets 101 from the sequence starting at 100,
        // and field_name records "id".
        assertEquals(List.of("100|10|ann|id", "101|20|pay $$ now|id"), got);
    }
}
