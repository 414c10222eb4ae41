package com.solnolix.etl.driver.postgres;

import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.FieldsRepository;

import java.sql.Types;

/**
 * Amazon Redshift dialect: PostgreSQL with VARCHAR limited to 65535 bytes and no long text type.
 */
public class RedshiftDriver extends PostgresDriver {
    /**
     * Longest VARCHAR.
     */
    public static final int MAX_VARCHAR_SIZE = 65535;

    /**
     * Creates the driver with the Redshift limits.
     */
    public RedshiftDriver() {
        super();

        setMaxVarcharSize(MAX_VARCHAR_SIZE);
        setMaxCharSize(4096);
        setMaxPrecision(38);
        setMaxScale(37);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Redshift";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJdbcDriverClassName() {
        return "com.amazon.redshift.jdbc.Driver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlPattern() {
        return "jdbc:redshift://<host>:<port>/<database>";
    }

    /**
     * Booleans and timestamps with time zone have their Redshift names; the rest as PostgreSQL.
     */
    @Override
    public String getType(final FieldDef fieldDef, final String tableName, final FieldsRepository repository) {
        switch (fieldDef.getSqlDataType()) {
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMPTZ";
            case Types.TIME_WITH_TIMEZONE:
                return "TIMETZ";
            default:
                return super.getType(fieldDef, tableName, repository);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getBlobType() {
        return "VARBYTE";
    }

    /**
     * @return VARCHAR(65535).
     */
    @Override
    protected String getClobType() {
        return "VARCHAR(" + MAX_VARCHAR_SIZE + ")";
    }

    /**
     * Redshift runs one statement per call.
     */
    @Override
    public boolean supportsScripts() {
        return false;
    }
}
