package com.solnolix.etl;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.etl.core.service.EtlService;
import com.solnolix.service.ServiceFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * What the ETL tests share: H2 databases in memory, and scenarios run the way the IDE runs them
 * (parsed by EtlFactory, executed by the EtlService).
 */
public final class EtlTestSupport {
    private EtlTestSupport() {
    }

    /**
     * @return a connection of that name to the H2 database in memory
     */
    public static Alias h2(final String name, final String db) {
        final Alias alias = new Alias();
        alias.setName(name);
        alias.setUrl("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        alias.setJdbcDriverClass("org.h2.Driver");
        alias.setUserId("sa");
        alias.setPassword("");
        return alias;
    }

    /**
     * Runs the scenario (extract and load) with the connections.
     */
    public static EtlResponse run(final String scenario, final Alias... aliases) throws Exception {
        final EtlConfig config = new EtlConfig();
        config.init();
        for (Alias alias : aliases)
            config.addAliasToMap(alias.getName(), alias);
        final EtlRequest request = new EtlRequest();
        request.setEtlConfig(config);
        request.addScenario(new EtlFactory().parseScenario(config, scenario, EtlConfig.EXTRACT_AND_LOAD_ACTION));
        return ServiceFactory.getService(EtlService.class).executeEtl(request);
    }

    /**
     * Runs the statements on the H2 database in memory.
     *
     * @return the rows of the queries among them, the columns joined by "|"
     */
    public static List<String> sql(final String db, final String... statements) throws Exception {
        final List<String> ret = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
             Statement st = c.createStatement()) {
            for (String s : statements) {
                if (!st.execute(s))
                    continue;
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        final StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                            row.append(i > 1 ? "|" : "").append(rs.getString(i));
                        ret.add(row.toString());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * @return the records of the data set, the values joined by "|"
     */
    public static List<String> values(final DataSet ds) {
        final List<String> ret = new ArrayList<>();
        for (int row = 0; row < ds.getRecordCount(); row++) {
            final StringBuilder b = new StringBuilder();
            for (int col = 0; col < ds.getFieldCount(); col++)
                b.append(col > 0 ? "|" : "").append(ds.getFieldValue(row, col));
            ret.add(b.toString());
        }
        return ret;
    }
}
