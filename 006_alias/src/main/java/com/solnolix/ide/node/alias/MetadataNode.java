package com.solnolix.ide.node.alias;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.metadata.Metadata;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.AttrParams;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.service.MetadataNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetGrid;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.resource.Resource;
import com.solnolix.service.Service;
import com.solnolix.ui.common.IText;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.security.Permission;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Node to represent metadata.
 *
 */
public class MetadataNode extends AliasNode implements IDataSetGrid, IText {
    /**
     * The editor is named by a string, so renaming or moving that class needs this literal updated
     * too.
     */
    private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.alias.view.MetadataNodeEditor";
    /**
     * These strings are the attribute keys used by getAttributeValue, setAttributeValue and the
     * Getter/Setter annotations. Changing one breaks values already stored under the old key.
     */
    public static final String CATALOG = "CATALOG";
    public static final String SCHEMA = "SCHEMA";
    /**
     * The stored key is "PATTERN", not the constant's name.
     */
    public static final String NAME_PATTERN = "PATTERN";
    public static final String TYPE = "TYPE";

    /**
     * Starts true, so every metadata node is expandable until setExpandable(false) is called.
     */
    private boolean _isExpandable = true;
    private boolean _isDefault = false;

    private DataSet _dataSet = null;

    private static String DEFAULT_METADATA_ICON = "com/solnolix/ide/node/alias/images/metadata.gif";
    private static String DEFAULT_TABLE_ICON = "com/solnolix/ide/node/alias/images/table.gif";
    private static String DEFAULT_VIEW_ICON = "com/solnolix/ide/node/alias/images/view.gif";
    private static String DEFAULT_SYNONYM_ICON = "com/solnolix/ide/node/alias/images/synonym.gif";

    /**
     * Keys are the metadata type strings stored under TYPE. A type added elsewhere without an
     * entry here falls back to the name-based icon in getIconPath.
     */
    private static Map<String, String> ICONS = new HashMap<String, String>();

    static {
        ICONS.put("SCHEMA", "com/solnolix/ide/node/alias/images/schema.gif");
        ICONS.put("CATALOG", "com/solnolix/ide/node/alias/images/catalog.gif");
        ICONS.put("User Defined Types", "com/solnolix/ide/node/alias/images/types.gif");
        ICONS.put("User Defined Type", "com/solnolix/ide/node/alias/images/type.gif");
        ICONS.put("Database Types", "com/solnolix/ide/node/alias/images/types.gif");
        ICONS.put("Type", "com/solnolix/ide/node/alias/images/type.gif");
        ICONS.put("Procedures", "com/solnolix/ide/node/alias/images/procedures.gif");
        ICONS.put("Procedure", "com/solnolix/ide/node/alias/images/procedure.gif");
        ICONS.put("Functions", "com/solnolix/ide/node/alias/images/functions.gif");
        ICONS.put("Function", "com/solnolix/ide/node/alias/images/function.png");
        ICONS.put("Procedures and Functions", "com/solnolix/ide/node/alias/images/procs_funcs.png");
        ICONS.put("Methods", "com/solnolix/ide/node/alias/images/procs_funcs.png");
        ICONS.put("Method", "com/solnolix/ide/node/alias/images/procs_funcs.png");
        ICONS.put("Packages", "com/solnolix/ide/node/alias/images/packages.png");
        ICONS.put("Package", "com/solnolix/ide/node/alias/images/package.png");
        ICONS.put("Assemblies", "com/solnolix/ide/node/alias/images/packages.png");
        ICONS.put("Assembly", "com/solnolix/ide/node/alias/images/package.png");
        ICONS.put("Triggers", "com/solnolix/ide/node/alias/images/triggers.gif");
        ICONS.put("Trigger", "com/solnolix/ide/node/alias/images/trigger.gif");
        ICONS.put("Database Links", "com/solnolix/ide/node/alias/images/db_links.gif");
        ICONS.put("Database Link", "com/solnolix/ide/node/alias/images/db_link.gif");
        ICONS.put("Directories", "com/solnolix/ide/node/alias/images/directories.gif");
        ICONS.put("Directory", "com/solnolix/ide/node/alias/images/directory.gif");
        ICONS.put("Queues", "com/solnolix/ide/node/alias/images/queues.gif");
        ICONS.put("Queue", "com/solnolix/ide/node/alias/images/queue.gif");
        ICONS.put("Queue Tables", "com/solnolix/ide/node/alias/images/queue_tables.gif");
        ICONS.put("Queue Table", "com/solnolix/ide/node/alias/images/queue_table.gif");
        ICONS.put("Xml Schemas", "com/solnolix/ide/node/alias/images/xml_schemas.gif");
        ICONS.put("Xml Schema", "com/solnolix/ide/node/alias/images/xml_schema.gif");
        ICONS.put("Sequences", "com/solnolix/ide/node/alias/images/sequences.gif");
        ICONS.put("Sequence", "com/solnolix/ide/node/alias/images/sequence.gif");
        ICONS.put("Function parameters", "com/solnolix/ide/node/alias/images/parameter.gif");
        ICONS.put("Procedure parameters", "com/solnolix/ide/node/alias/images/parameter.gif");
        ICONS.put("Parameters", "com/solnolix/ide/node/alias/images/parameter.gif");
        ICONS.put("Parameter", "com/solnolix/ide/node/alias/images/parameter.gif");

        ICONS.put("Database Info", "com/solnolix/ide/node/alias/images/dbinfo.gif");

        ICONS.put("Properties", "com/solnolix/ide/node/alias/images/dbprops.gif");
        ICONS.put("Property", "com/solnolix/ide/node/alias/images/dbprop.gif");

        ICONS.put("Keywords and Functions", "com/solnolix/ide/node/alias/images/dbfunctions.gif");
        ICONS.put("Database Function", "com/solnolix/ide/node/alias/images/dbfunctions.gif");

        ICONS.put("TABLE", "com/solnolix/ide/node/alias/images/tables.gif");
        ICONS.put("VIEW", "com/solnolix/ide/node/alias/images/views.gif");
        ICONS.put("SYSTEM TABLE", "com/solnolix/ide/node/alias/images/tables.gif");
        ICONS.put("GLOBAL TEMPORARY", "com/solnolix/ide/node/alias/images/tables.gif");
        ICONS.put("LOCAL TEMPORARY", "com/solnolix/ide/node/alias/images/tables.gif");
        ICONS.put("ALIAS", "com/solnolix/ide/node/alias/images/tables.gif");
        ICONS.put("SYNONYM", "com/solnolix/ide/node/alias/images/synonyms.gif");
        ICONS.put("Worksheets", "com/solnolix/ide/node/alias/images/tables.gif");

        ICONS.put("Data Set", "com/solnolix/ide/node/alias/images/tables.gif");
        ICONS.put("Table", DEFAULT_TABLE_ICON);
        ICONS.put("View", DEFAULT_VIEW_ICON);
        ICONS.put("Alias", DEFAULT_TABLE_ICON);
        ICONS.put("Synonym", DEFAULT_SYNONYM_ICON);

        ICONS.put("Columns", "com/solnolix/ide/node/alias/images/column.gif");
        ICONS.put("Column", "com/solnolix/ide/node/alias/images/column.gif");

        ICONS.put("Indexes", "com/solnolix/ide/node/alias/images/index.gif");
        ICONS.put("Index", "com/solnolix/ide/node/alias/images/index.gif");

        ICONS.put("Primary Key", "com/solnolix/ide/node/alias/images/primarykey.gif");
        ICONS.put("Primary Key", "com/solnolix/ide/node/alias/images/primarykey.gif");

        ICONS.put("Foreign Keys", "com/solnolix/ide/node/alias/images/foreignkey.gif");
        ICONS.put("Referenced From", "com/solnolix/ide/node/alias/images/externakey.gif");
        ICONS.put("Foreign Key", "com/solnolix/ide/node/alias/images/foreignkey.gif");
        ICONS.put("External Key", "com/solnolix/ide/node/alias/images/externakey.gif");

        ICONS.put("Index Columns", "com/solnolix/ide/node/alias/images/column.gif");
        ICONS.put("Index Column", "com/solnolix/ide/node/alias/images/column.gif");

        ICONS.put("Primary Key Columns", "com/solnolix/ide/node/alias/images/column.gif");
        ICONS.put("Foreign Key Columns", "com/solnolix/ide/node/alias/images/column.gif");
        ICONS.put("External Key Columns", "com/solnolix/ide/node/alias/images/column.gif");

        ICONS.put("Primary Key Column", "com/solnolix/ide/node/alias/images/column.gif");
        ICONS.put("Foreign Key Column", "com/solnolix/ide/node/alias/images/column.gif");
        ICONS.put("External Key Column", "com/solnolix/ide/node/alias/images/column.gif");
    }

    /**
     * Both sets are matched exactly and case-sensitively against the metadata type. SUPPORT_FILTER
     * lists single-object types, and SUPPORT_FILTER_FOR_CHILDREN lists the group types whose
     * children can be filtered. A null type is in neither set.
     */
    private static Set<String> SUPPORT_FILTER;
    private static Set<String> SUPPORT_FILTER_FOR_CHILDREN;

    static {
        SUPPORT_FILTER = new HashSet<String>();
        SUPPORT_FILTER.add("Database Function");
        SUPPORT_FILTER.add("Function");
        SUPPORT_FILTER.add("Procedure");
        SUPPORT_FILTER.add("Method");
        SUPPORT_FILTER.add("Package");
        SUPPORT_FILTER.add("Assembly");
        SUPPORT_FILTER.add("Trigger");
        SUPPORT_FILTER.add("Sequence");
        SUPPORT_FILTER.add("User Defined Type");
        SUPPORT_FILTER.add("Database Link");
        SUPPORT_FILTER.add("Directory");
        SUPPORT_FILTER.add("Queue");
        SUPPORT_FILTER.add("Queue Table");
        SUPPORT_FILTER.add("Xml Schema");
        SUPPORT_FILTER.add("Data Set");
        SUPPORT_FILTER.add("Table");
        SUPPORT_FILTER.add("View");
        SUPPORT_FILTER.add("Alias");
        SUPPORT_FILTER.add("Synonym");
        SUPPORT_FILTER.add("Column");
        SUPPORT_FILTER.add("Index");
        SUPPORT_FILTER.add("Foreign Key");
        SUPPORT_FILTER.add("External Key");
        SUPPORT_FILTER.add("External Key");

        SUPPORT_FILTER_FOR_CHILDREN = new HashSet<String>();
        SUPPORT_FILTER_FOR_CHILDREN.add("Functions");
        SUPPORT_FILTER_FOR_CHILDREN.add("Procedures");
        SUPPORT_FILTER_FOR_CHILDREN.add("Methods");
        SUPPORT_FILTER_FOR_CHILDREN.add("Procedures and Functions");
        SUPPORT_FILTER_FOR_CHILDREN.add("Packages");
        SUPPORT_FILTER_FOR_CHILDREN.add("Assemblies");
        SUPPORT_FILTER_FOR_CHILDREN.add("Triggers");
        SUPPORT_FILTER_FOR_CHILDREN.add("Sequences");
        SUPPORT_FILTER_FOR_CHILDREN.add("User Defined Types");
        SUPPORT_FILTER_FOR_CHILDREN.add("Database Links");
        SUPPORT_FILTER_FOR_CHILDREN.add("Directories");
        SUPPORT_FILTER_FOR_CHILDREN.add("Queues");
        SUPPORT_FILTER_FOR_CHILDREN.add("Queue Tables");
        SUPPORT_FILTER_FOR_CHILDREN.add("Xml Schemas");
        SUPPORT_FILTER_FOR_CHILDREN.add("TABLE");
        SUPPORT_FILTER_FOR_CHILDREN.add("Worksheets");
        SUPPORT_FILTER_FOR_CHILDREN.add("VIEW");
        SUPPORT_FILTER_FOR_CHILDREN.add("SYSTEM TABLE");
        SUPPORT_FILTER_FOR_CHILDREN.add("SYSTEM VIEW");
        SUPPORT_FILTER_FOR_CHILDREN.add("GLOBAL TEMPORARY");
        SUPPORT_FILTER_FOR_CHILDREN.add("LOCAL TEMPORARY");
        SUPPORT_FILTER_FOR_CHILDREN.add("TEMPORARY TABLE");
        SUPPORT_FILTER_FOR_CHILDREN.add("TEMPORARY VIEW");
        SUPPORT_FILTER_FOR_CHILDREN.add("ALIAS");
        SUPPORT_FILTER_FOR_CHILDREN.add("SYNONYM");
        SUPPORT_FILTER_FOR_CHILDREN.add("NICKNAME");
        SUPPORT_FILTER_FOR_CHILDREN.add("Indexes");
        SUPPORT_FILTER_FOR_CHILDREN.add("Primary Key");
        SUPPORT_FILTER_FOR_CHILDREN.add("Foreign Keys");
        SUPPORT_FILTER_FOR_CHILDREN.add("Referenced From");
    }

    public MetadataNode() {
        // Every name listed here must resolve to an existing attribute. Otherwise getAttribute
        // returns nothing to call setParams on and construction fails.
        getAttribute("jdbc").setParams(new AttrParams(true));
        getAttribute("url").setParams(new AttrParams(true));
        getAttribute("userid").setParams(new AttrParams(true));
        getAttribute("password").setParams(new AttrParams(true));
        getAttribute("properties").setParams(new AttrParams(true));
        getAttribute("etl").setParams(new AttrParams(true));
        getAttribute("initsql").setParams(new AttrParams(true));
        getAttribute("connector").setParams(new AttrParams(true));
    }

    /**
     * {@inheritDoc}
     */
    public String asText() {
        try {
            // Interruption is checked both before and after the service call. A text produced
            // after the thread was interrupted is discarded and null is returned instead.
            if (Thread.currentThread().isInterrupted())
                return null;

            final MetadataNodeService service = (MetadataNodeService) getService("asText");

            if (service == null)
                return null;

            final String value = service.asText(this);

            if (!Thread.currentThread().isInterrupted())
                return value;
        } catch (Exception ex) {
            // Any failure, including a missing service or metadata, is logged and turned into a
            // null result rather than thrown.
            DefaultExceptionHandler.instance().logException(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        return null;
    }

    /**
     * The method determines if this node can be copied into one of the node
     * types and allowed node count.
     *
     * @return the list of node types in which this node can be copied and
     *         number of instances of those nodes
     */
    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    /**
     * The method determines if this node can be deleted.
     *
     * @return true if node can be deleted, otherwise false
     */
    public boolean canBeDeleted() {
        // Metadata nodes are never deleted.
        return false;
    }

    /**
     * The method determines if this node can be persisted in the repository
     *
     * @return true if node can be persisted, otherwise false
     */
    public boolean canBePersisted() {
        // Metadata nodes are never written to the repository, which is why persistNode does
        // nothing.
        return false;
    }

    /**
     * The method is called when the node is removed or an application is shut
     * down. Use this method to free all the resources allocated by this node.
     */
    public void free() {
        // The parent's resources are released first, and then the data set reference is dropped.
        super.free();
        _dataSet = null;
    }

    @Getter(name = CATALOG)
    public String getCatalog() {
        return (String) getAttributeValue(CATALOG);
    }

    /**
     * {@inheritDoc}
     */
    public DataSet getDataSet() {
        // Null until setDataSet is called, and again after free().
        return _dataSet;
    }

    /**
     * {@inheritDoc}
     */
    public DataSet getDataSet(DataSet parentDataSet, DataSetRecord record) {
        // Builds a data set holding exactly one row, the given record, with the parent's fields
        // and name. parentDataSet must not be null.
        final DataSet dataSet = new DataSet();
        dataSet.setFields(parentDataSet.getFields());
        dataSet.setName(parentDataSet.getName());
        final DataSetData data = new DataSetData();
        data.add(record);
        dataSet.setData(data);

        return dataSet;
    }

    /**
     * The method returns the text to be displayed in a node properties panel
     * title
     *
     * @return the node type display name
     */
    public String getDisplayName() {
        return "Metadata";
    }

    /**
     * The method returns the node editor class name.
     *
     * @return the name of the node editor class
     */
    public String getEditorClass() {
        return EDITOR_CLASS_NAME;
    }

    /**
     * Returns full object name.
     *
     * @return full object name
     */
    public String getFullObjectName() {
        try {
            // A failure to get the metadata or resolve the pattern is logged, and null is
            // returned.
            return getMetadata().getFullObjectName(getNamePattern());
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        return null;
    }

    /**
     * The method returns an icon name to be used in the tree control
     *
     * @return the icon name (path)
     */
    public String getIconPath() {
        // Icon lookup is an exact, case-sensitive match on the metadata type. For example, "TABLE"
        // maps to the group icon tables.gif, while "Table" maps to the single-object icon
        // table.gif. A null type also falls through to the name-based fallback below.
        String value = ICONS.get(getMetadataType());

        if (Utils.isNothing(value)) {
            String name = getName().toUpperCase();

            // The order of these checks decides the icon. A name holding both words, such as
            // "TABLE_VIEW_X", gets the table icon because "TABLE" is tested first. getName() must
            // not be null here.
            if (name.indexOf("TABLE") >= 0)
                value = DEFAULT_TABLE_ICON;
            else if (name.indexOf("VIEW") >= 0)
                value = DEFAULT_VIEW_ICON;
            else if (name.indexOf("SYNONYM") >= 0)
                value = DEFAULT_SYNONYM_ICON;
            else if (this instanceof TableMetadataNode)
                value = DEFAULT_TABLE_ICON;
            else
                value = DEFAULT_METADATA_ICON;
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    public String getLicensePropertyName() {
        return "alias";
    }

    /**
     * {@inheritDoc}
     */
    public Metadata getMetadata() throws Exception {
        // Metadata is taken from the parent when the parent is an AliasNode. Nested metadata nodes
        // therefore walk up to the first ancestor whose parent is not an AliasNode and use that
        // ancestor's metadata.
        if (getParent() != null && getParent() instanceof AliasNode)
            return ((AliasNode) getParent()).getMetadata();

        return super.getMetadata();
    }

    /**
     * Returns the metadata type.
     *
     * @return the metadata type
     */
    @Getter(name = TYPE)
    public String getMetadataType() {
        return (String) getAttributeValue(TYPE);
    }

    /**
     * Returns the object name pattern.
     *
     * @return object name pattern
     */
    @Getter(name = NAME_PATTERN)
    public String getNamePattern() {
        return (String) getAttributeValue(NAME_PATTERN);
    }

    /**
     * Returns object name.
     *
     * @return object name
     */
    public String getObjectName() {
        try {
            // Same failure handling as getFullObjectName: the error is logged and null is
            // returned.
            return getMetadata().getObjectName(getNamePattern());
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        return null;
    }

    /**
     * Returns object owner name.
     *
     * @return object owner name
     */
    public String getObjectOwnerName() {
        try {
            // Same failure handling as getFullObjectName: the error is logged and null is
            // returned.
            return getMetadata().getObjectOwnerName(getNamePattern());
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        return null;
    }

    /**
     * A System Security Permission that is required to access this node
     *
     * @return A System Security Permission
     */
    public Permission getPermission() {
        return null;
    }

    @Getter(name = SCHEMA)
    public String getSchema() {
        return (String) getAttributeValue(SCHEMA);
    }

    /**
     * Returns a class which implements a corresponding service interface.
     *
     * @param method service method
     * @return a class which implements a corresponding service interface
     */
    public Class<? extends Service> getServiceClass(String method) {
        return MetadataNodeService.class;
    }

    /**
     * The method returns the node type name
     *
     * @return the node type name
     */

    public String getTitle() {
        return "View Database Metadata";
    }

    /**
     * The method returns the name of the node creator.
     *
     * @return the node creator name
     */
    public String getVendor() {
        return "Solnolix";
    }

    public boolean isAddAllowed() {
        // Children cannot be added to a metadata node.
        return false;
    }

    /**
     * Returns true if this group can be expanded, otherwise false.
     *
     * @return true if this group can be expanded, otherwise false
     */
    public boolean isAllowedToExpand() {
        // Always true, so the expand decision rests on the _isExpandable flag.
        return true;
    }

    /**
     * Returns true if this is a default metadata, otherwise false.
     *
     * @return true if this is a default metadata, otherwise false
     */
    public boolean isDefault() {
        return _isDefault;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExpandable() {
        // A node shows as expandable only when its own flag is set and allowedToExpand() also
        // agrees. setExpandable(true) alone is not enough.
        return _isExpandable && allowedToExpand();
    }

    /**
     * Persist a node when a user stops editing it.
     *
     * @param params node service parameters
     * @throws Exception if unable to process the request
     */
    public void persistNode(NodeServiceParams params) throws Exception {
    }

    /**
     * Sets the catalog name.
     *
     * @param value the catalog name
     */
    @Setter(name = CATALOG)
    public void setCatalog(String value) {
        setAttributeValue(CATALOG, value);
    }

    /**
     * {@inheritDoc}
     */
    public void setDataSet(DataSet value) {
        _dataSet = value;
    }

    /**
     * Sets if this metadata is default or not.
     *
     * @param value true if this metadata is default, otherwise false
     */
    public void setDefault(boolean value) {
        _isDefault = value;
    }

    /**
     * The method allows to instruct the tree control if it have to display
     * the expandable icon next to the node or not.
     *
     * @param value true if it should be expandable, otheriwse false
     */
    public void setExpandable(boolean value) {
        _isExpandable = value;
    }

    /**
     * Sets the metadata type.
     *
     * @param value the metadata type
     */
    @Setter(name = TYPE)
    public void setMetadataType(String value) {
        setAttributeValue(TYPE, value);
    }

    /**
     * Sets the object name pattern.
     *
     * @param value object name pattern
     */
    @Setter(name = NAME_PATTERN)
    public void setNamePattern(String value) {
        setAttributeValue(NAME_PATTERN, value);
    }

    /**
     * Sets the schema name.
     *
     * @param value the schema name
     */
    @Setter(name = SCHEMA)
    public void setSchema(String value) {
        setAttributeValue(SCHEMA, value);
    }

    public boolean supportsAsText() {
        try {
            // Whether text is supported depends on the metadata for this type. If the metadata
            // cannot be obtained, the answer is false.
            return getMetadata().supportsAsText(getMetadataType());

        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilter() {
        // The answer depends only on the metadata type's membership in SUPPORT_FILTER.
        return SUPPORT_FILTER.contains(getMetadataType());
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilterForChildren() {
        // The answer depends only on the metadata type's membership in
        // SUPPORT_FILTER_FOR_CHILDREN.
        return SUPPORT_FILTER_FOR_CHILDREN.contains(getMetadataType());
    }
}
