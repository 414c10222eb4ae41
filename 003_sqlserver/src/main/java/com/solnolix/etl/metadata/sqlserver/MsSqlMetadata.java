/*
 * Lists SQL Server objects that the generic JDBC metadata does not cover, such as synonyms,
 * triggers, user-defined types, assemblies and routines, and returns the stored definition text of
 * views, procedures, functions and triggers. Three static maps start as copies of the parent's
 * tables and get SQL Server entries. Callers use them to find, for a tree node or object type,
 * which lookup method or text method to call. Each lookup method obtains a connection whose URL
 * getAlias has pointed at the requested database, then runs one catalog query. It fills a DataSet
 * through a column-to-label mapping and releases the statement and connection in a finally block.
 * The three text methods take an object name out of a '#'-separated pattern and pass it to getDdl.
 */
package com.solnolix.etl.metadata.sqlserver;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.sqlserver.MsSqlDriver;
import com.solnolix.etl.metadata.JdbcMetadata;
import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the IMetadata for the MS SQL Server database.
 * <p/>
 * This class provides custom/additional methods which are not available in jdbc
 * driver for MS SQL Server.
 * <p/>
 */
public class MsSqlMetadata extends JdbcMetadata {
  /**
   * Display name handed out by getName.
   */
  private static final String NAME = "MS SQL Server";

  /**
   * Maps a node label to the name of the method that lists its children. The map is static, so
   * every instance shares it, and the constructor adds to it. getMetadataMethods returns this map
   * itself, not a copy.
   */
  protected static Map<String, String> MS_SQL_METADATA_METHODS = new HashMap<String, String>(
      METADATA_METHODS);

  /**
   * Maps a parent node label to the type name of its children. This is how the label "Triggers"
   * leads to the type "Trigger", which MS_SQL_TYPE_SUPPORT_AS_TEXT then looks up.
   */
  protected static Map<String, String> MS_SQL_TYPES_BY_PARENT = new HashMap<String, String>(
      TYPES_BY_PARENT);

  /**
   * Maps an object type to the name of the method that returns its definition text. supportsAsText
   * and asTextMethod read only this map.
   */
  protected static Map<String, String> MS_SQL_TYPE_SUPPORT_AS_TEXT = new HashMap<String, String>(
      TYPE_SUPPORT_AS_TEXT);

  // Metadata
  private static final String GET_ROUTINES_SQL = "SELECT SPECIFIC_NAME, CREATED, LAST_ALTERED "
      + "FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_CATALOG = ? "
      + "and ROUTINE_SCHEMA = ? and ROUTINE_TYPE = ?";

  /**
   * Takes no parameter: it lists every assembly of the connected database, whatever schema or
   * parent the caller passes.
   */
  private static final String GET_ASSEMBLIES_SQL = "SELECT name, "
      + "CLR_NAME, IS_VISIBLE, IS_USER_DEFINED, permission_set_desc, CREATE_DATE, MODIFY_DATE "
      + "FROM sys.assemblies";

  /**
   * The schema name is compared with '=', so a value passed as schemaPattern is matched literally,
   * not as a LIKE pattern.
   */
  private static final String GET_SYNONYMS_SQL = "SELECT name, BASE_OBJECT_NAME, CREATE_DATE, MODIFY_DATE "
      + "FROM sys.synonyms where schema_id = (select schema_id from sys.schemas where name = ?)";

  /**
   * Only user-defined types are returned; built-in types are filtered out by the is_user_defined
   * test.
   */
  private static final String GET_TYPES_SQL = "SELECT name, IS_ASSEMBLY_TYPE, IS_TABLE_TYPE "
      + "FROM sys.types where is_user_defined = 'true' and schema_id = (select schema_id from sys.schemas where name = ?)";

  /**
   * Joins each trigger to the object it belongs to through parent_id, so the owner name and its
   * type description come from sys.objects.
   */
  private static final String GET_TRIGGERS_SQL = "SELECT sys.triggers.name, sys.objects.name as owner, "
      + "sys.objects.TYPE_DESC,"
      + "sys.triggers.CREATE_DATE, sys.triggers.MODIFY_DATE, sys.triggers.IS_DISABLED "
      + "FROM sys.triggers,sys.objects where sys.triggers.parent_id = sys.objects.object_id "
      + "and sys.objects.schema_id = (select schema_id from sys.schemas where name = ?)";

  /**
   * Same as GET_TRIGGERS_SQL plus a second parameter, the exact owner object name, used when
   * triggers are listed under one table.
   */
  private static final String GET_TABLE_TRIGGERS_SQL = "SELECT sys.triggers.name, sys.objects.name as owner, "
      + "sys.objects.TYPE_DESC,"
      + "sys.triggers.CREATE_DATE, sys.triggers.MODIFY_DATE, sys.triggers.IS_DISABLED "
      + "FROM sys.triggers,sys.objects where sys.triggers.parent_id = sys.objects.object_id "
      + "and sys.objects.schema_id = (select schema_id from sys.schemas where name = ?) "
      + "and sys.objects.name=?";

  /**
   * Finds the module definition by schema name and object name; getDdl reads only the first row if
   * several match.
   */
  private static final String GET_DDL = "select DEFINITION FROM sys.all_sql_modules,sys.objects "
      + "where sys.all_sql_modules.object_id = sys.objects.object_id "
      + "and sys.objects.schema_id = (select schema_id from sys.schemas where name = ?) "
      + "and sys.objects.name = ?";

  static {
    // Labels for the extra node kinds, mapped to the singular type name of their children.
    MS_SQL_TYPES_BY_PARENT.put("SYNONYM", "Synonym");
    MS_SQL_TYPES_BY_PARENT.put("Triggers", "Trigger");
    MS_SQL_TYPES_BY_PARENT.put("User Defined Types", "User Defined Type");
    MS_SQL_TYPES_BY_PARENT.put("Assemblies", "Assembly");
  }

  static {
    // Functions and procedures share one text method, because both are read from the same
    // sys.all_sql_modules query.
    MS_SQL_TYPE_SUPPORT_AS_TEXT.put("Trigger", "getTriggerAsText");
    MS_SQL_TYPE_SUPPORT_AS_TEXT.put("View", "getViewAsText");
    MS_SQL_TYPE_SUPPORT_AS_TEXT.put("Function", "getProcAsText");
    MS_SQL_TYPE_SUPPORT_AS_TEXT.put("Procedure", "getProcAsText");
  }

  public MsSqlMetadata() {
    super();

    // These puts go into the shared static map on every construction; repeating them is harmless
    // because key and value never change.
    MS_SQL_METADATA_METHODS.put("SYNONYM", "getSynonyms");
    MS_SQL_METADATA_METHODS.put("Triggers", "getTriggers");
    MS_SQL_METADATA_METHODS.put("User Defined Types", "getUserTypes");
    MS_SQL_METADATA_METHODS.put("Assemblies", "getAssemblies");
  }

  /**
   * True only for the four types registered in the static block above or those copied from the
   * parent's table.
   */
  public boolean supportsAsText(final String type) {
    return MS_SQL_TYPE_SUPPORT_AS_TEXT.containsKey(type);
  }

  public String asTextMethod(final String type) {
    return MS_SQL_TYPE_SUPPORT_AS_TEXT.get(type);
  }

  /**
   * {@inheritDoc}
   */
  public ConnectionParams getAlias(final ConnectionParams connectionParams,
                                   final String dbName) {
    // The cast requires the connection parameters to be an Alias. The URL of that same object is
    // changed by setUrl below, so the caller's parameters end up pointing at dbName.
    Alias alias = (Alias) connectionParams;

    String url = alias.getUrl();

    String oldDbName = MsSqlDriver.getDbName(alias);

    if (Utils.isNothing(oldDbName)) {
      url += "DatabaseName=" + dbName + ";";
    } else {
      // Only the database name is rewritten, both names taken literally: the value of the
      // databaseName (or database) property, or the name after the host of a jTDS URL.
      url = url.replaceAll("(?i)(;\\s*(?:databaseName|database)\\s*=\\s*|^jdbc:jtds:sqlserver://[^/;]*/)"
          + Pattern.quote(oldDbName) + "(?=\\s*;|\\s*$)", "$1" + Matcher.quoteReplacement(dbName));

      if (dbName.equalsIgnoreCase(url))
        return alias;
    }

    alias.setUrl(url);

    return alias;
  }

  public List<String> getDbObjectTypes() throws Exception {
    // getTableTypes builds a new list on each call, so these additions do not pile up across
    // calls.
    List<String> types = getTableTypes();

    types.add("Procedures");
    types.add("Functions");
    types.add("Assemblies");
    types.add("Triggers");
    types.add("User Defined Types");

    return types;
  }

  @Override
  public List<String> getTableMetadataTypes() {
    List<String> list = super.getTableMetadataTypes();
    // Adding "Triggers" lets a table node offer a trigger list. getTriggers then receives the
    // table in its parent argument and narrows the query to it.
    list.add("Triggers");

    return list;
  }

  @Override
  public List<String> getTableTypes() throws Exception {
    List<String> list = new ArrayList<String>();

    list.add("TABLE");
    list.add("VIEW");
    list.add("SYNONYM");

    return list;
  }

  public String getName() {
    return NAME;
  }

  public String getVendor() {
    return "Sample Vendor";
  }

  public String getLicensePropertyName() {
    return "mssql";
  }

  /**
   * {@inheritDoc}
   */
  public String getDdl(final String database, final String schemaPattern,
                       final String parentPattern) throws Exception {
    // Returns null, not an empty string, when there is no connection source or driver. When no
    // module row matches, the result stays "".
    if (getConnectionParamsProvider() == null || getDriver() == null)
      return null;

    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    String sql = "";

    // The injected factory wins; otherwise the shared ConnectionFactory is fetched from
    // ObjectFactory.
    ConnectionFactory connectionFactory = getConnectionFactory() != null ? getConnectionFactory()
        : (ConnectionFactory) ObjectFactory.instance().get(
        ConnectionFactory.class.getName(), true);

    try {
      // The connection targets the requested database, because getAlias rewrites the URL before
      // the connection is opened.
      con = connectionFactory.getConnection(getAlias(
          getConnectionParamsProvider().getConnectionParams(), database));

      st = con.prepareStatement(GET_DDL);

      st.setString(1, schemaPattern);
      st.setString(2, parentPattern);

      rs = st.executeQuery();

      if (rs.next())
        sql = rs.getString(1);

    } finally {
      // Runs even when the query throws, so the statement, result set and connection are handed
      // back on every path.
      SqlUtils.cleanUpSQLData(st, rs, this);
      connectionFactory.releaseConnection(con);
    }

    return sql;
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getAssemblies(final String database,
                               final String schemaPattern, final String parent,
                               final String types) throws Exception {
    // Same guard as getDdl: without a connection source or driver there is no DataSet at all.
    if (getConnectionParamsProvider() == null || getDriver() == null)
      return null;

    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    ConnectionFactory connectionFactory = getConnectionFactory() != null ? getConnectionFactory()
        : (ConnectionFactory) ObjectFactory.instance().get(
        ConnectionFactory.class.getName(), true);

    try {
      DataSet dataSet = new DataSet();
      dataSet.setName("assemblies");
      dataSet.setKeyFields("Name");

      // Keys are the column names of GET_ASSEMBLIES_SQL in upper case, and values are the labels
      // the DataSet shows. "Name" is both a label and the key field set above.
      ListHashMap<String, String> mapping = new ListHashMap<String, String>();
      mapping.put("NAME", "Name");
      mapping.put("CLR_NAME", "CLR Name");
      mapping.put("IS_VISIBLE", "Visible");
      mapping.put("IS_USER_DEFINED", "User Defined");
      mapping.put("PERMISSION_SET_DESC", "Permission");
      mapping.put("CREATE_DATE", "Created");
      mapping.put("MODIFY_DATE", "Modified");

      con = connectionFactory.getConnection(getAlias(
          getConnectionParamsProvider().getConnectionParams(), database));

      st = con.prepareStatement(GET_ASSEMBLIES_SQL);

      rs = st.executeQuery();

      // The DataSet is filled from the result set before finally closes the statement.
      SqlUtils.populateDataSet(dataSet, getDriver(), rs, mapping, false, false);

      return dataSet;
    } finally {
      SqlUtils.cleanUpSQLData(st, null, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getFuncts(final String database, final String schemaPattern,
                           final String parent, final String types) throws Exception {
    // Functions and procedures differ only in the ROUTINE_TYPE value sent to getRoutines.
    return getRoutines(database, schemaPattern, "FUNCTION");
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, String> getMetadataMethods() {
    return MS_SQL_METADATA_METHODS;
  }

  /**
   * {@inheritDoc}
   */
  public String getProcAsText(final String database,
                              final String schemaPattern,
                              final String parentAndColNamePattern,
                              final String types) throws Exception {
    // The first '#'-separated field of the pattern holds the routine name. An empty field gives ""
    // without opening a connection.
    String name = SqlUtils.getValue(parentAndColNamePattern, 1, "#");

    if (Utils.isNothing(name))
      return "";

    // Only the part before the first ';' is used as the object name. For example, "calc_total;1"
    // becomes "calc_total". The -1 limit keeps empty pieces, and values[0] always exists because
    // split returns at least one element.
    String[] values = name.split(";", -1);

    return getDdl(database, schemaPattern, values[0]);
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getProcs(final String database, final String schemaPattern,
                          final String parent, final String types) throws Exception {
    return getRoutines(database, schemaPattern, "PROCEDURE");
  }

  public DataSet getRoutines(final String database,
                             final String schemaPattern, final String routine)
      throws Exception {
    if (getConnectionParamsProvider() == null || getDriver() == null)
      return null;

    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    ConnectionFactory connectionFactory = getConnectionFactory() != null ? getConnectionFactory()
        : (ConnectionFactory) ObjectFactory.instance().get(
        ConnectionFactory.class.getName(), true);

    try {
      DataSet dataSet = new DataSet();
      dataSet.setName("routines");
      dataSet.setKeyFields("Name");

      ListHashMap<String, String> mapping = new ListHashMap<String, String>();
      mapping.put("SPECIFIC_NAME", "Name");
      mapping.put("CREATED", "Created");
      mapping.put("LAST_ALTERED", "Modified");

      con = connectionFactory.getConnection(getAlias(
          getConnectionParamsProvider().getConnectionParams(), database));

      st = con.prepareStatement(GET_ROUTINES_SQL);

      // The database name is used twice: getAlias uses it to pick the database in the URL, and
      // here it filters ROUTINE_CATALOG.
      st.setString(1, database);
      st.setString(2, schemaPattern);
      st.setString(3, routine);

      rs = st.executeQuery();

      SqlUtils.populateDataSet(dataSet, getDriver(), rs, mapping, false, false);

      return dataSet;
    } finally {
      SqlUtils.cleanUpSQLData(st, null, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getSynonyms(final String database,
                             final String schemaPattern, final String parent,
                             final String types) throws Exception {
    if (getConnectionParamsProvider() == null || getDriver() == null)
      return null;

    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    ConnectionFactory connectionFactory = getConnectionFactory() != null ? getConnectionFactory()
        : (ConnectionFactory) ObjectFactory.instance().get(
        ConnectionFactory.class.getName(), true);

    try {
      DataSet dataSet = new DataSet();
      dataSet.setName("synonyms");
      dataSet.setKeyFields("Name");

      ListHashMap<String, String> mapping = new ListHashMap<String, String>();
      mapping.put("NAME", "Name");
      mapping.put("BASE_OBJECT_NAME", "Synonym For");
      mapping.put("CREATE_DATE", "Created");
      mapping.put("MODIFY_DATE", "Modified");

      con = connectionFactory.getConnection(getAlias(
          getConnectionParamsProvider().getConnectionParams(), database));

      st = con.prepareStatement(GET_SYNONYMS_SQL);

      st.setString(1, schemaPattern);

      rs = st.executeQuery();

      SqlUtils.populateDataSet(dataSet, getDriver(), rs, mapping, false, false);

      return dataSet;
    } finally {
      SqlUtils.cleanUpSQLData(st, null, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getTriggerAsText(final String database,
                                 final String schemaPattern,
                                 final String parentAndColNamePattern,
                                 final String types) throws Exception {
    // Field 2 of the pattern is read first, and field 1 is used only when field 2 is empty. For
    // example, "orders#trg_audit" yields "trg_audit", and "trg_audit" alone yields "trg_audit".
    String name = SqlUtils.getValue(parentAndColNamePattern, 2, "#");

    if (Utils.isNothing(name))
      name = SqlUtils.getValue(parentAndColNamePattern, 1, "#");

    if (Utils.isNothing(name))
      return "";

    return getDdl(database, schemaPattern, name);
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getTriggers(final String database,
                             final String schemaPattern, final String parent,
                             final String types) throws Exception {
    if (getConnectionParamsProvider() == null || getDriver() == null)
      return null;

    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    ConnectionFactory connectionFactory = getConnectionFactory() != null ? getConnectionFactory()
        : (ConnectionFactory) ObjectFactory.instance().get(
        ConnectionFactory.class.getName(), true);

    try {
      DataSet dataSet = new DataSet();
      dataSet.setName("triggers");
      dataSet.setKeyFields("Name");

      ListHashMap<String, String> mapping = new ListHashMap<String, String>();
      mapping.put("NAME", "Name");
      mapping.put("OWNER", "Owner");
      mapping.put("TYPE_DESC", "Owner Type");
      mapping.put("CREATE_DATE", "Created");
      mapping.put("MODIFY_DATE", "Modified");
      mapping.put("IS_DISABLED", "Disabled");

      con = connectionFactory.getConnection(getAlias(
          getConnectionParamsProvider().getConnectionParams(), database));

      // An empty first field in parent means all triggers of the schema. A table name there
      // selects only triggers whose owner object has that exact name.
      String tableName = SqlUtils.getValue(parent, 1, "#");

      if (Utils.isNothing(tableName)) {
        st = con.prepareStatement(GET_TRIGGERS_SQL);

        st.setString(1, schemaPattern);
      } else {
        st = con.prepareStatement(GET_TABLE_TRIGGERS_SQL);

        st.setString(1, schemaPattern);
        st.setString(2, tableName);
      }

      rs = st.executeQuery();

      SqlUtils.populateDataSet(dataSet, getDriver(), rs, mapping, false, false);

      return dataSet;
    } finally {
      SqlUtils.cleanUpSQLData(st, null, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, String> getTypesByParent() {
    return MS_SQL_TYPES_BY_PARENT;
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getUserTypes(final String database,
                              final String schemaPattern, final String parent,
                              final String types) throws Exception {
    if (getConnectionParamsProvider() == null || getDriver() == null)
      return null;

    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    ConnectionFactory connectionFactory = getConnectionFactory() != null ? getConnectionFactory()
        : (ConnectionFactory) ObjectFactory.instance().get(
        ConnectionFactory.class.getName(), true);

    try {
      DataSet dataSet = new DataSet();
      dataSet.setName("types");
      dataSet.setKeyFields("Name");

      ListHashMap<String, String> mapping = new ListHashMap<String, String>();
      mapping.put("NAME", "Name");
      mapping.put("IS_ASSEMBLY_TYPE", "Assembly Type");
      mapping.put("IS_TABLE_TYPE", "Table Type");

      con = connectionFactory.getConnection(getAlias(
          getConnectionParamsProvider().getConnectionParams(), database));

      // The schema is the only bind value; database is applied through the connection URL only.
      st = con.prepareStatement(GET_TYPES_SQL);

      st.setString(1, schemaPattern);

      rs = st.executeQuery();

      SqlUtils.populateDataSet(dataSet, getDriver(), rs, mapping, false, false);

      return dataSet;
    } finally {
      SqlUtils.cleanUpSQLData(st, null, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getViewAsText(final String database,
                              final String schemaPattern,
                              final String parentAndColNamePattern,
                              final String types) throws Exception {
    // Views use only field 1 of the pattern, with no ';' split, unlike getProcAsText.
    String name = SqlUtils.getValue(parentAndColNamePattern, 1, "#");

    if (Utils.isNothing(name))
      return "";

    return getDdl(database, schemaPattern, name);
  }
}
