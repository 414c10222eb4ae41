package com.solnolix.etl.core.util;

import com.solnolix.util.Utils;

import gudusoft.gsqlparser.EDbVendor;
import gudusoft.gsqlparser.TGSqlParser;

/**
 * Makes the SQL parser of the SQL dialect named by a vendor (driver) name.
 */
public final class SqlParserFactory {
    private static final Object[][] VENDORS = {
            {"oracle", EDbVendor.dbvoracle},
            {"mysql", EDbVendor.dbvmysql},
            {"db2", EDbVendor.dbvdb2},
            {"sql server", EDbVendor.dbvmssql},
            {"mssql", EDbVendor.dbvmssql},
            {"informix", EDbVendor.dbvinformix},
            {"postgres", EDbVendor.dbvpostgresql},
            {"sybase", EDbVendor.dbvsybase},
            {"teradata", EDbVendor.dbvteradata},
            {"access", EDbVendor.dbvaccess},
            {"netezza", EDbVendor.dbvnetezza}
    };

    private SqlParserFactory() {
    }

    /**
     * @param vendor vendor or driver name such as "Oracle", "MS SQL Server", "PostgreSQL" (any
     *               case); null or unknown for the generic dialect
     */
    public static TGSqlParser getSqlParserByVendorName(String vendor) {
        return new TGSqlParser(getVendor(vendor));
    }

    private static EDbVendor getVendor(String vendor) {
        if (Utils.isNothing(vendor))
            return EDbVendor.dbvgeneric;

        String name = vendor.toLowerCase();

        for (Object[] entry : VENDORS)
            if (name.contains((String) entry[0]))
                return (EDbVendor) entry[1];

        return EDbVendor.dbvgeneric;
    }
}
