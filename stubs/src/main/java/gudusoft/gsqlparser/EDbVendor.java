// Stand-in for the SQL parser library class gudusoft.gsqlparser.EDbVendor, written for this project
// from its callers (SqlParserFactory, SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser;

/**
 * SQL dialects a {@link TGSqlParser} can read. The dialect changes how the text is split into
 * tokens (quoted identifiers, comments, dollar quoting).
 */
public enum EDbVendor {
    dbvgeneric, dbvoracle, dbvmysql, dbvdb2, dbvmssql, dbvinformix, dbvpostgresql, dbvsybase,
    dbvteradata, dbvaccess, dbvnetezza
}
