/*
 * Supplies Informix system-catalog metadata to the generic JDBC metadata layer. It extends the
 * inherited lookup maps with synonym, trigger, user-type and sequence entries, and names the
 * methods that return an object's source text. Each listing method opens a connection through
 * getAlias, which rewrites the alias URL to point at the requested database. It then runs one
 * parameterized catalog query and maps the result columns into a DataSet through
 * SqlUtils.populateDataSet. Object keys arrive as '#'-separated strings whose parts are read with
 * SqlUtils.getValue.
 */
package com.solnolix.etl.metadata.informix;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.informix.InformixDriver;
import com.solnolix.etl.metadata.JdbcMetadata;
import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When no connection params provider or driver is set, the listing methods return null and the
 * text methods return an empty string, without opening a connection.
 */
public class InformixMetadata extends JdbcMetadata {
    private static final String NAME = "Informix";

    /**
     * Starts as a copy of the inherited object-type-to-method map. The constructor adds the
     * Informix entries, so they exist only once an instance has been built. The map is static and
     * shared, so every construction puts the same four entries again.
     */
    protected static Map<String, String> INFORMIX_METADATA_METHODS = new HashMap<String, String>(METADATA_METHODS);
    /**
     * Copy of the inherited map from a parent list label to the type of the objects listed under
     * it, extended in the static block for the four Informix lists.
     */
    protected static Map<String, String> INFORMIX_TYPES_BY_PARENT = new HashMap<String, String>(TYPES_BY_PARENT);
    /**
     * Maps an object type to the name of the method in this class that returns its source text;
     * Procedure and Function share getProcAsText. These strings must be kept equal to the method
     * names further down.
     */
    protected static Map<String, String> INFORMIX_TYPE_SUPPORT_AS_TEXT = new HashMap<String, String>
            (TYPE_SUPPORT_AS_TEXT);

    static {
        INFORMIX_TYPES_BY_PARENT.put("SYNONYM", "Synonym");
        INFORMIX_TYPES_BY_PARENT.put("Triggers", "Trigger");
        INFORMIX_TYPES_BY_PARENT.put("User Defined Types", "User Defined Type");
        INFORMIX_TYPES_BY_PARENT.put("Sequences", "Sequence");

        INFORMIX_TYPE_SUPPORT_AS_TEXT.put("Trigger", "getTriggerAsText");
        INFORMIX_TYPE_SUPPORT_AS_TEXT.put("View", "getViewAsText");
        INFORMIX_TYPE_SUPPORT_AS_TEXT.put("Procedure", "getProcAsText");
        INFORMIX_TYPE_SUPPORT_AS_TEXT.put("Function", "getProcAsText");
    }

    /**
     * Lists the owner's systables rows whose tabid also appears in syssyntable; only tabname is
     * mapped into the result.
     */
    private static final String GET_SYNONYMS_SQL =
            "select tabname FROM systables where owner = ? and tabid in (select tabid from syssyntable)";

    /**
     * Covers every index of the owner, with no table filter; getTableIndexes uses it only when the
     * table key has no table part.
     */
    private static final String GET_INDEXES_SQL =
            "select IDXNAME,IDXTYPE,CLUSTERED from sysindexes where owner = ?";

    /**
     * Finds the table that holds the owner's named index; getIndexColumns uses the first row to
     * rebuild a full index key.
     */
    private static final String GET_TAB_NAME =
            "select tabname from systables where tabid in (select tabid from sysindexes where " +
                    "owner = ? and IDXNAME = ?)";

    /**
     * The second parameter is the isproc flag: getProcs binds "t" and getFuncts binds "f", so a
     * single query serves both lists.
     */
    private static final String GET_ROUTINES_SQL =
            "SELECT procname,procid,paramtypes,externalname FROM sysprocedures WHERE owner = ? and isproc = ?";

    /**
     * The decode calls turn the numeric paramattr and paramtype codes into the labels written in
     * the query. A paramtype code not in the list falls through to the subquery, which takes the
     * smallest sysxtdtypes name whose EXTENDED_ID equals the row's PARAMXID.
     */
    private static final String GET_PROC_PARAMS_SQL =
            "SELECT paramname,decode(paramattr, 0, 'Unknown', 1, 'IN', 2, 'INOUT', 3, 'Multiple Return', 4, 'OUT', 5, 'OUT') as type, decode(paramtype,0,'CHAR',1,'SMALLINT',2,'INTEGER',3,'FLOAT',4,'SMALLFLOAT',5,'DECIMAL',6,'SERIAL',7,'DATE',8,'MONEY',9,'NULL',10,'DATETIME',11,'BYTE',12,'TEXT',13,'VARCHAR',14,'INTERVAL',15,'NCHAR',16,'NVARCHAR',17,'INT8',18,'SERIAL8',19,'SET',20,'MULTISET',21,'LIST',22,'Unnamed RAW',40,'Variable-length opaque',4118,'Named RAW', (select min(name) from sysxtdtypes where EXTENDED_ID=PARAMXID)) as DATATYPE,paramlen FROM sysproccolumns where procid = ?";

    /**
     * Selects every column; getUserTypes names only NAME, MAXLEN, LENGTH and BYVALUE in its column
     * map.
     */
    private static final String GET_TYPES_SQL =
            "SELECT * FROM sysxtdtypes where owner = ?";

    private static final String GET_TRIGGERS_SQL =
            "SELECT TRIGNAME,TRIGID,EVENT,OLD,NEW,MODE,COLLATION FROM systriggers where owner = ?";

    /**
     * The owner is bound twice, once for the trigger rows and once for the table lookup, then the
     * table name third.
     */
    private static final String GET_TABLE_TRIGGERS_SQL =
            "SELECT TRIGNAME,TRIGID,EVENT,OLD,NEW,MODE,COLLATION FROM systriggers " +
                    "where owner = ? and tabid in (select tabid from systables where owner = ? and tabname = ?)";

    /**
     * The join gives each sequence the tabname of its systables row, which becomes the Name key
     * field.
     */
    private static final String GET_SEQUENCES_SQL =
            "select systables.tabname, syssequences.*  from syssequences, systables " +
                    "where systables.tabid = syssequences.tabid and systables.owner = ?";

    /**
     * Descending datakey puts all 'D' rows before 'A' rows, and seqno orders the fragments within
     * each group, so concatenating the rows in order rebuilds the text.
     */
    private static final String GET_TRIGGER_AS_TEXT =
            "select data from systrigbody where trigid = ? and datakey in ('D', 'A') order by datakey desc, seqno";

    /**
     * A view's text is stored across several rows; seqno order lets getViewAsText join them back
     * in sequence.
     */
    private static final String GET_VIEW_AS_TEXT =
            "select VIEWTEXT from sysviews where tabid in (select tabid from systables where owner = ? and tabname = ?) " +
                    "order by seqno";

    /**
     * Only rows with datakey 'T' are read, ordered by seqno, so getProcAsText can join them in
     * order.
     */
    private static final String GET_PROC_AS_TEXT =
            "select data from sysprocbody where procid = ? and datakey = 'T' order by seqno";

    public String getLicensePropertyName() {
        return "informix";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getName() {
        return NAME;
    }

    public Map<String, String> getMetadataMethods() {
        return INFORMIX_METADATA_METHODS;
    }

    public Map<String, String> getTypesByParent() {
        return INFORMIX_TYPES_BY_PARENT;
    }

    public boolean supportsAsText(String objectType) {
        return INFORMIX_TYPE_SUPPORT_AS_TEXT.containsKey(objectType);
    }

    public String asTextMethod(String objectType) {
        return INFORMIX_TYPE_SUPPORT_AS_TEXT.get(objectType);
    }

    public InformixMetadata() {
        super();

        // These puts go into the static map, so the entries are visible to every instance,
        // including ones created before this constructor ran.
        INFORMIX_METADATA_METHODS.put("SYNONYM", "getSynonyms");
        INFORMIX_METADATA_METHODS.put("Triggers", "getTriggers");
        INFORMIX_METADATA_METHODS.put("User Defined Types", "getUserTypes");
        INFORMIX_METADATA_METHODS.put("Sequences", "getSequences");
    }

    /**
     * params must be an Alias, or the cast throws ClassCastException. The URL is set on the same
     * Alias object that was passed in, and that object is returned.
     */
    public ConnectionParams getAlias(ConnectionParams params, String dbName) {
        Alias alias = (Alias) params;
        String url = alias.getUrl();

        String oldDBName = InformixDriver.getDbName(alias);

        // With no current database name, "/" plus the new name is appended. For example, a URL
        // ending in "//h:1" becomes "//h:1/db2".
        if (Utils.isNothing(oldDBName))
            url += "/" + dbName;
        else {
            // Only the database part, which follows the first "/" after the host, is replaced.
            int start = url.indexOf("/" + oldDBName, url.indexOf("//") + 2);
            if (start >= 0)
                url = url.substring(0, start + 1) + dbName + url.substring(start + 1 + oldDBName.length());

            if (dbName.equalsIgnoreCase(url))
                return alias;
        }

        alias.setUrl(url);

        return alias;
    }

    /**
     * Appends the Informix object lists to the table types from getTableTypes. "Triggers", "User
     * Defined Types" and "Sequences" match the keys this class adds to the method and child-type
     * maps.
     */
    public List<String> getDbObjectTypes() throws Exception {
        List<String> types = getTableTypes();

        types.add("Procedures");
        types.add("Functions");
        types.add("Indexes");
        types.add("Triggers");
        types.add("User Defined Types");
        types.add("Sequences");

        return types;
    }

    /**
     * The table and parentType arguments are ignored; every routine of the schema with isproc "f"
     * is listed.
     */
    public DataSet getFuncts(String dbName, String schema, String table, String parentType) throws Exception {
        return getRoutines(dbName, schema, "f");
    }

    @Override
    public DataSet getIndexColumns(String dbName, String schema, String indexKey,
                                   String parentType) throws Exception {
        // Checked before the key is parsed, so a missing provider or driver yields null even for a
        // full key.
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        // Part 2 of the '#'-separated key is taken as the index name. When it is empty, the key
        // carries only a single name and the owning table must be found.
        String indexName = SqlUtils.getValue(indexKey, 2, "#");

        // key without a table part: look up the table that owns the index
        if (Utils.isNothing(indexName)) {
            // Part 1 becomes the index name, and GET_TAB_NAME supplies the table so the base class
            // receives a schema#table#index key.
            indexName = SqlUtils.getValue(indexKey, 1, "#");

            Connection con = null;
            PreparedStatement st = null;
            ResultSet rs = null;

            // Uses the instance's factory when one is set, otherwise the shared ConnectionFactory
            // from ObjectFactory. The same factory must release the connection in the finally
            // block.
            ConnectionFactory connectionFactory =
                    getConnectionFactory() != null ? getConnectionFactory() :
                            (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

            try {
                con =
                        connectionFactory.getConnection(
                                getAlias(getConnectionParamsProvider().getConnectionParams(),
                                        dbName));

                st = con.prepareStatement(GET_TAB_NAME);
                st.setString(1, schema);
                st.setString(2, indexName);

                String tableName = "";
                rs = st.executeQuery();

                // Only the first matching row is used. With no match, tableName stays empty and
                // the rebuilt key has an empty table part.
                if (rs.next())
                    tableName = rs.getString(1);

                indexKey = schema + "#" + tableName + "#" + indexName;

                // The base call runs inside the try, so this method's connection stays open until
                // the base lookup returns, and is released afterwards.
                return super.getIndexColumns(dbName, schema, indexKey, parentType);
            } finally {
                // The statement is cleaned up and the connection released even when the query or
                // the base call throws.
                SqlUtils.cleanUpSQLData(st, null, this);

                connectionFactory.releaseConnection(con);
            }
        }
        // The key already has an index part, so the base class handles it unchanged.
        return super.getIndexColumns(dbName, schema, indexKey, parentType);
    }

    public DataSet getProcParameters(String dbName, String schema, String procKey,
                                     String parentType) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        // The second key part is bound to the procid placeholder. When it is present and dbName is
        // empty, part 1 supplies the database, so "db#x" picks database db and binds x. A key with
        // one part binds that part and leaves dbName as given.
        String procName = SqlUtils.getValue(procKey, 2, "#");

        if (Utils.isNothing(procName))
            procName = SqlUtils.getValue(procKey, 1, "#");
        else if (Utils.isNothing(dbName))
            dbName = SqlUtils.getValue(procKey, 1, "#");

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("procparams");
            dataSet.setKeyFields("Name");

            // Maps the query's column labels to the DataSet column names; PARAMNAME becomes Name,
            // the key field.
            ListHashMap<String, String> map = new ListHashMap<String, String>();
            map.put("PARAMNAME", "Name");
            map.put("TYPE", "Type");
            map.put("DATATYPE", "Data Type");
            map.put("PARAMLEN", "Length");

            // getAlias receives dbName after it may have been filled from the key, so the
            // connection targets that database.
            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_PROC_PARAMS_SQL);
            st.setString(1, procName);

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs, map, false, false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);

            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * The table and parentType arguments are ignored; every routine of the schema with isproc "t"
     * is listed.
     */
    public DataSet getProcs(String dbName, String schema, String table, String parentType) throws Exception {
        return getRoutines(dbName, schema, "t");
    }

    /**
     * Shared by getProcs and getFuncts, which differ only in the isproc flag. Rows are keyed by
     * procid (Id), while Name is the field shown to the user.
     */
    private DataSet getRoutines(String dbName, String schema, String procType) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("routines");
            dataSet.setKeyFields("Id");

            dataSet.setDisplayKeyField("Name");

            ListHashMap<String, String> map = new ListHashMap<String, String>();
            map.put("PROCNAME", "Name");
            map.put("PROCID", "Id");
            map.put("PARAMTYPES", "Parameter types");
            map.put("EXTERNALNAME", "External Name");


            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_ROUTINES_SQL);
            st.setString(1, schema);
            // procType is compared against the isproc column as given: "t" or "f" from the two
            // callers.
            st.setString(2, procType);
            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs, map, false, false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);

            connectionFactory.releaseConnection(con);
        }

    }

    /**
     * Lists every sequence owned by schema in the chosen database; the table and parentType
     * arguments are not used.
     */
    public DataSet getSequences(String dbName, String schema, String table,
                                String parentType) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("sequences");
            dataSet.setKeyFields("Name");

            ListHashMap<String, String> map = new ListHashMap<String, String>();
            map.put("TABNAME", "Name");
            map.put("START_VAL", "Start Value");
            map.put("INC_VAL", "Increment");
            map.put("MIN_VAL", "Min Value");
            map.put("MAX_VAL", "Max Value");
            map.put("CYCLE", "Cycle");
            map.put("CACHE", "Cache");
            map.put("ORDER", "Order");
            map.put("RESTART_VAL", "Restart");

            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_SEQUENCES_SQL);
            st.setString(1, schema);
            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs, map, false, false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);

            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * Lists the owner's synonym names in the chosen database; the table and parentType arguments
     * are not used.
     */
    public DataSet getSynonyms(String dbName, String schema, String table,
                               String parentType) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("synonyms");
            dataSet.setKeyFields("Name");

            ListHashMap<String, String> map = new ListHashMap<String, String>();
            map.put("TABNAME", "Name");

            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_SYNONYMS_SQL);
            st.setString(1, schema);
            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs, map, false, false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);

            connectionFactory.releaseConnection(con);
        }

    }

    @Override
    public DataSet getTableIndexes(String dbName, String schema, String table,
                                   String parentType) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        // A non-empty part 1 of the table key names a specific table, which the base class
        // handles. Only an empty part falls through to the owner-wide sysindexes query.
        String tableName = SqlUtils.getValue(table, 1, "#");

        if (!Utils.isNothing(tableName))
            return super.getTableIndexes(dbName, schema, table, parentType);

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("indexes");
            dataSet.setKeyFields("Name");

            ListHashMap<String, String> map = new ListHashMap<String, String>();
            map.put("IDXNAME", "Name");
            map.put("IDXTYPE", "Index Type");
            map.put("CLUSTERED", "Clustered");

            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_INDEXES_SQL);
            st.setString(1, schema);
            rs = st.executeQuery();

            // The IDXNAME, IDXTYPE and CLUSTERED columns of each row are copied under the display
            // names in the map.
            SqlUtils.populateDataSet(dataSet, getDriver(), rs, map, false, false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);

            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * Adds Triggers to a table's child types; getTriggers then receives that table's key and runs
     * the table-specific query.
     */
    @Override
    public List<String> getTableMetadataTypes() {
        List<String> types = super.getTableMetadataTypes();

        types.add("Triggers");

        return types;
    }

    public String getTriggerAsText(String dbName, String schema, String triggerKey,
                                   String parentType) throws Exception {
        // Part 2 of the key is preferred, and part 1 is used when part 2 is empty. The chosen
        // value is bound to the trigid placeholder.
        String triggerName = SqlUtils.getValue(triggerKey, 2, "#");

        if (Utils.isNothing(triggerName))
            triggerName = SqlUtils.getValue(triggerKey, 1, "#");

        // The key is checked before the provider and driver, so an empty key returns "" without
        // touching either.
        if (Utils.isNothing(triggerName))
            return "";

        if (getConnectionParamsProvider() == null || getDriver() == null)
            return "";

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        String sql = "";

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_TRIGGER_AS_TEXT);
            st.setString(1, triggerName);
            rs = st.executeQuery();

            // Each fragment is followed by a newline, so two rows "a" and "b" give "a\nb\n", and
            // no rows give "".
            while (rs.next()) {
                sql += rs.getString(1) + "\n";
            }
        } finally {
            // Unlike the listing methods, the result set is passed to the cleanup call here as
            // well.
            SqlUtils.cleanUpSQLData(st, rs, this);

            connectionFactory.releaseConnection(con);
        }

        return sql;
    }

    /**
     * Rows are keyed by trigid (Id), while Name is the field shown to the user.
     */
    public DataSet getTriggers(String dbName, String schema, String table,
                               String parentType) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("triggers");
            dataSet.setKeyFields("Id");

            dataSet.setDisplayKeyField("Name");

            ListHashMap<String, String> map = new ListHashMap<String, String>();
            map.put("TRIGNAME", "Name");
            map.put("TRIGID", "Id");
            map.put("EVENT", "Event");
            map.put("OLD", "Old");
            map.put("NEW", "New");
            map.put("MODE", "Mode");
            map.put("COLLATION", "Collation");

            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            // An empty table part lists every trigger of the owner; otherwise the three-parameter
            // query limits the result to that table's triggers.
            String tableName = SqlUtils.getValue(table, 1, "#");

            if (Utils.isNothing(tableName)) {
                st = con.prepareStatement(GET_TRIGGERS_SQL);
                st.setString(1, schema);
            } else {
                st = con.prepareStatement(GET_TABLE_TRIGGERS_SQL);
                st.setString(1, schema);
                st.setString(2, schema);
                st.setString(3, tableName);
            }

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs, map, false, false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);

            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * Lists the owner's extended types from sysxtdtypes; the table and parentType arguments are
     * not used.
     */
    public DataSet getUserTypes(String dbName, String schema, String table,
                                String parentType) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("types");
            dataSet.setKeyFields("Name");

            ListHashMap<String, String> map = new ListHashMap<String, String>();
            map.put("NAME", "Name");
            map.put("MAXLEN", "Max Length");
            map.put("LENGTH", "Length");
            map.put("BYVALUE", "By Value");

            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_TYPES_SQL);
            st.setString(1, schema);
            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs, map, false, false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);

            connectionFactory.releaseConnection(con);
        }
    }

    public String getViewAsText(String dbName, String schema, String viewKey,
                                String parentType) throws Exception {
        // Only part 1 of the key is read; unlike getTriggerAsText, there is no fallback to another
        // part.
        String viewName = SqlUtils.getValue(viewKey, 1, "#");

        if (Utils.isNothing(viewName))
            return "";

        if (getConnectionParamsProvider() == null || getDriver() == null)
            return "";

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        String sql = "";

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_VIEW_AS_TEXT);
            // The schema filters systables by owner before the view name selects the tabid whose
            // text rows are read.
            st.setString(1, schema);
            st.setString(2, viewName);
            rs = st.executeQuery();

            // Fragments are joined in seqno order with a newline after each, so no rows give "".
            while (rs.next()) {
                sql += rs.getString(1) + "\n";
            }
        } finally {
            SqlUtils.cleanUpSQLData(st, rs, this);

            connectionFactory.releaseConnection(con);
        }

        return sql;
    }

    public String getProcAsText(String dbName, String schema, String procKey,
                                String parentType) throws Exception {
        // Only part 1 of the key is read and bound to the procid placeholder of GET_PROC_AS_TEXT.
        String procName = SqlUtils.getValue(procKey, 1, "#");

        if (Utils.isNothing(procName))
            return "";

        if (getConnectionParamsProvider() == null || getDriver() == null)
            return "";

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        String sql = "";

        ConnectionFactory connectionFactory =
                getConnectionFactory() != null ? getConnectionFactory() :
                        (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            con =
                    connectionFactory.getConnection(
                            getAlias(getConnectionParamsProvider().getConnectionParams(),
                                    dbName));

            st = con.prepareStatement(GET_PROC_AS_TEXT);
            st.setString(1, procName);
            rs = st.executeQuery();

            // The 'T' fragments are joined in seqno order with a newline after each; a routine
            // with no such rows gives "".
            while (rs.next()) {
                sql += rs.getString(1) + "\n";
            }
        } finally {
            SqlUtils.cleanUpSQLData(st, rs, this);

            connectionFactory.releaseConnection(con);
        }

        return sql;
    }
}
