/*
 * Models a database connection node whose settings are stored as named attributes through
 * getAttributeValue and setAttributeValue, with each key exposed by an @Getter/@Setter pair. The
 * password key also has @Reader and @Writer methods that decrypt on load and encrypt on save with
 * the client certificate key. getConnectionParams copies the attributes into a new Alias and
 * unwraps file: or path: URL tokens on the way. getMetadata builds a Metadata from the configured
 * ETL driver on first use and caches it until free releases it. The icon path is computed by
 * refreshIconPath, cached in _iconPath, and recomputed after each persistNode call that finishes
 * without an interrupt.
 */
package com.solnolix.ide.node.alias;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParamsProvider;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.metadata.JdbcMetadata;
import com.solnolix.etl.metadata.Metadata;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.service.AliasNodeExpandService;
import com.solnolix.ide.node.alias.service.AliasNodeService;
import com.solnolix.ide.node.common.RegularNode;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.license.ClientCertificate;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Reader;
import com.solnolix.mvc.model.Setter;
import com.solnolix.mvc.model.Writer;
import com.solnolix.resource.Resource;
import com.solnolix.security.SecuritySubject;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents connection.
 */
public class AliasNode extends RegularNode implements
        ConnectionParamsProvider<Alias>, SecuritySubject {
    /**
     * Default icon. refreshIconPath falls back to it when no ETL driver is set, when the driver
     * has no icon, or when a lookup fails. It is also compared case-insensitively afterwards to
     * decide whether to ask the metadata class for an icon.
     */
    private static final String ICON_PATH = "com/solnolix/ide/node/alias/images/alias.gif";
    /**
     * Returned by getEditorClass.
     */
    private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.alias.view.AliasNodeEditor";
    /**
     * Shared by all instances and returned directly by canBeAddedTo, so edits to it affect every
     * connection node.
     */
    private static final List<TypedKeyValue<Class<? extends IdeNode>, Integer>> NODE_CAN_BE_ADDED_TO = new ArrayList<TypedKeyValue<Class<? extends IdeNode>, Integer>>();

    static {
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(
                AliasesNode.class, EXACT_MATCH));
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(
                AliasFolderNode.class, EXACT_MATCH));
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(
                AliasNode.class, EXACT_MATCH));
    }

    public static final String JDBC_DRIVER = "jdbc"; // NON-NLS

    public static final String URL = "url"; // NON-NLS

    public static final String USER_ID = "userid"; // NON-NLS

    public static final String PASSWORD = "password"; // NON-NLS

    public static final String PROPERTIES = "properties"; // NON-NLS

    public static final String ETL_DRIVER = "etl"; // NON-NLS

    public static final String METADATA_DRIVER = "metadata"; // NON-NLS

    public static final String INIT_SQL = "initsql"; // NON-NLS

    public static final String CONNECTOR_CLASS_NAME = "connector"; // NON-NLS

    public static final String URL_PATTERN = "pattern"; // NON-NLS

    public static final String URL_PARAMS = "urlparams"; // NON-NLS

    public static final String ALIAS_READER = "aliasreader"; // NON-NLS

    /**
     * Cached by getMetadata and cleared by free. It is transient, so Java serialization skips it.
     */
    private transient Metadata _metadata;
    /**
     * A null value means "not computed yet". getIconPath fills it on demand and persistNode
     * overwrites it.
     */
    private String _iconPath;

    /**
     * Constructor.
     */
    public AliasNode() {
        super();
        setName("New Connection");

        _metadata = null;
        _iconPath = null;
    }

    /**
     * {@inheritDoc}
     */
    public void adjust() {
    }

    /**
     * {@inheritDoc}
     */
    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        return NODE_CAN_BE_ADDED_TO;
    }

    /**
     * Returns <code>true</code> because connections can be deleted.
     * <p/>
     * <code>
     * 	return true;
     * </code>
     *
     * @return <code>true</code>
     */
    public boolean canBeDeleted() {
        return true;
    }

    /**
     * Returns <code>true</code> because connections can be persisted.
     * <p/>
     * <code>
     * 	return true;
     * </code>
     *
     * @return <code>true</code>
     */
    public boolean canBePersisted() {
        return true;
    }

    /**
     * Returns <code>true</code> because connection can be refreshed.
     * <p/>
     * <code>
     * 	return true;
     * </code>
     *
     * @return <code>true</code>
     */
    public boolean canBeRefreshed() {
        return true;
    }

    /**
     * @param value - value to decrypt.
     * @return decrypted value.
     */
    public String decrypt(String value) {
        // Any failure is logged and the input is returned unchanged, so a value that cannot be
        // decrypted comes back exactly as it was read.
        try {
            return SymmetricEncryptor.decryptPassword(ClientCertificate
                    .instance().getKey(), value);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3,
                    this, Resource.ERROR_DECRYPTING.getValue(), ex);
            return value;
        }
    }

    /**
     * @param value - value to encrypt.
     * @return encrypted value.
     */
    public String encrypt(String value) {
        // Unlike decrypt, a failure here returns null. That makes the @Writer value for the
        // password null.
        try {
            return SymmetricEncryptor.encryptPassword(ClientCertificate
                    .instance().getKey(), value);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3,
                    this, Resource.ERROR_ENCRYPTING.getValue(), ex);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void free() {
        super.free();

        // The null check covers free being called before getMetadata ever ran, or being called
        // twice in a row.
        if (_metadata != null)
            _metadata.free();

        _metadata = null;
    }

    /**
     * {@inheritDoc}
     */
    public String getActions() {
        return "view,expand";
    }

    @Getter(name = ALIAS_READER)
    public String getAliasReaderClassName() {
        return (String) getAttributeValue(ALIAS_READER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Alias getConnectionParams() {
        // A fresh Alias is built on each call, so changes made to it do not flow back into this
        // node's attributes.
        Alias alias = new Alias();

        alias.setUniqueId(getUniqueId());
        alias.setName(getName());
        alias.setJdbcDriverClass(getJdbcDriver());
        String url = getUrl();

        // The file: token is checked before path:, so a URL that has both is unwrapped only for
        // file:.
        if (UrlUtils.hasUrlToken("file:", url))
            url = UrlUtils.getUrl("file:", url);
        else if (UrlUtils.hasUrlToken("path:", url))
            url = UrlUtils.getUrl("path:", url);

        alias.setUrl(url);
        alias.setUserId(getUserId());
        alias.setPassword(getPassword());
        alias.setParams(getProperties());
        alias.setInitSql(getInitSql());
        alias.setConnectorClassName(getConnectorClassName());

        return alias;
    }

    @Getter(name = CONNECTOR_CLASS_NAME)
    public String getConnectorClassName() {
        return (String) getAttributeValue(CONNECTOR_CLASS_NAME);
    }

    /**
     * Invoked with the raw stored value. Null stays null, and anything else is converted with
     * toString before decrypt.
     */
    @Reader(name = PASSWORD)
    public Object getDecryptedPassword(Object data) {
        if (data == null)
            return null;

        return decrypt(data.toString());
    }

    /**
     * Returns "Connection" - the string that will be displayed on connection
     * node.
     * <p/>
     * <code>
     * 	 return "Connection";
     * </code>
     *
     * @return "Connection"
     */
    public String getDisplayName() {
        return "Connection";
    }

    /**
     * Returns -1.
     * <p/>
     * <code>
     * 	return  -1;
     * </code>
     *
     * @return -1
     */
    public int getDistanceToRoot() {
        return -1;
    }

    /**
     * Returns EDITOR_CLASS_NAME (<b>com.solnolix.ide.node.alias.view.
     * AliasNodeEditor</b>) - the name of the editor class for the connection.
     * <p/>
     * <code>
     * 	return EDITOR_CLASS_NAME;
     * </code>
     *
     * @return name of the editor class.
     */
    public String getEditorClass() {
        return EDITOR_CLASS_NAME;
    }

    @Writer(name = PASSWORD)
    public Object getEncryptedPassword() {
        // Reads the plain in-memory password. A null password is written as null and never reaches
        // encrypt.
        String password = getPassword();

        if (password == null)
            return null;

        return encrypt(password);
    }

    @Getter(name = ETL_DRIVER)
    public String getEtlDriver() {
        return (String) getAttributeValue(ETL_DRIVER);
    }

    /**
     * {@inheritDoc}
     */
    public String getIconPath() {
        // Only a non-null result is cached. If refreshIconPath returned null, the next call would
        // compute it again.
        if (_iconPath != null)
            return _iconPath;

        _iconPath = refreshIconPath();

        return _iconPath;
    }

    @Getter(name = INIT_SQL)
    public String getInitSql() {
        return (String) getAttributeValue(INIT_SQL);
    }

    @Getter(name = JDBC_DRIVER)
    public String getJdbcDriver() {
        return (String) getAttributeValue(JDBC_DRIVER);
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
    public String getLocalUnitClassPath() {
        return "com.solnolix.ide.node.alias";
    }

    public Metadata getMetadata() throws Exception {
        if (_metadata != null) {
            // A cached instance whose provider is now null is initialised again with this node and
            // its own existing driver, so no new driver is created.
            if (_metadata.getConnectionParamsProvider() == null)
                _metadata.init(null, this, _metadata.getDriver());

            return _metadata;
        }

        // Reached only on the first call or after free. Later changes to the ETL or metadata
        // driver attributes have no effect on the returned metadata until free clears the cache.
        Driver driver = (Driver) ObjectFactory.instance().get(getEtlDriver(),
                GenericJdbcDriver.class.getName(), true);

        String metadaClassName = getMetadataClassName(driver);

        _metadata = (Metadata) ObjectFactory.instance().get(metadaClassName,
                JdbcMetadata.class.getName(), false);

        // The metadata is initialised with this node as its connection-parameter provider. That is
        // how it reaches the values assembled by getConnectionParams.
        _metadata.init(null, this, driver);

        return _metadata;
    }

    /**
     * @return metadata driver class name.
     */
    public String getMetadataClassName(Driver driver) {
        String metadaClassName = getMetadataDriver();

        // An explicit metadata-driver attribute wins. When Utils.isNothing reports it unset, the
        // driver's own metadata class name is used. For example, with the attribute empty, the
        // driver's choice applies.
        return !Utils.isNothing(metadaClassName) ? metadaClassName : driver
                .getMetadataClassName();
    }

    /**
     * @return metadata driver class name as string.
     */
    @Getter(name = METADATA_DRIVER)
    public String getMetadataDriver() {
        return (String) getAttributeValue(METADATA_DRIVER);
    }

    /**
     * @return password as string.
     */
    @Getter(name = PASSWORD)
    public String getPassword() {
        return (String) getAttributeValue(PASSWORD);
    }

    /**
     * @return connection properties as string.
     */
    @Getter(name = PROPERTIES)
    public String getProperties() {
        return (String) getAttributeValue(PROPERTIES);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getRow() {
        // Cells follow the folder's column order: name, the fixed type "Connection", the JDBC
        // driver class and the raw, unwrapped URL.
        return new String[]{getName(), "Connection", getJdbcDriver(),
                getUrl()};
    }

    /**
     * {@inheritDoc}
     */
    public Class<? extends Service> getServiceClass(String serviceName) {
        // Only the exact name "expandNode" selects the expand service. Any other name, including
        // null, falls through to AliasNodeService.
        if ("expandNode".equals(serviceName))
            return AliasNodeExpandService.class;
        else
            return AliasNodeService.class;
    }

    /**
     * {@inheritDoc}
     */
    public String getSqlParser() {
        return "com.solnolix.etl.parser.GenericSqlParser";
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return "Edit Connection";
    }

    /**
     * @return connection URL as string.
     */
    @Getter(name = URL)
    public String getUrl() {
        return (String) getAttributeValue(URL);
    }

    /**
     * @return URL parameters as string.
     */
    @Getter(name = URL_PARAMS)
    public String getUrlParams() {
        return (String) getAttributeValue(URL_PARAMS);
    }

    /**
     * @return URL pattern as string.
     */
    @Getter(name = URL_PATTERN)
    public String getUrlPattern() {
        return (String) getAttributeValue(URL_PATTERN);
    }

    /**
     * @return user id as string.
     */
    @Getter(name = USER_ID)
    public String getUserId() {
        return (String) getAttributeValue(USER_ID);
    }

    /**
     * {@inheritDoc}
     */
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "3.2";
    }

    /**
     * Returns <code>true</code>.
     * <p/>
     * <code>
     * 	return true;
     * </code>
     *
     * @return <code>true</code>
     */
    public boolean isAddAllowed() {
        return true;
    }

    /**
     * Returns <code>true</code> if the node is allowed to expand.
     * <p/>
     * <code>
     * 	return allowedToExpand();
     * </code>
     *
     * @return <code>true</code> or <code>false</code> depending on node
     * parameters.
     */
    public boolean isExpandable() {
        return allowedToExpand();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persistNode(NodeServiceParams params) throws Exception {
        // The parent's persistence runs first. If the thread has been interrupted, the icon
        // refresh is skipped and the previously cached path stays in place. isInterrupted leaves
        // the flag set for callers.
        super.persistNode(params);

        if (Thread.currentThread().isInterrupted())
            return;

        // if node was persisted successfully - refresh icon to make sure it has
        // correct path
        _iconPath = refreshIconPath();
    }

    /**
     * @return badge icon path.
     */
    public String refreshIconPath() {
        // Three outcomes are possible: the driver's own icon, the metadata class's icon, or
        // ICON_PATH as the fallback.
        String driverClass = getEtlDriver();
        Driver driver = null;
        String iconPath = null;

        try {
            if (Utils.isNothing(driverClass)) {
                iconPath = ICON_PATH;
            } else {
                try {
                    // A failed creation, or a null driver (which throws a NullPointerException on
                    // getIconPath), is logged and ends in ICON_PATH.
                    driver = (Driver) ObjectFactory.instance().get(
                            getEtlDriver(), true);

                    if (Utils.isNothing(driver.getIconPath()))
                        iconPath = ICON_PATH;
                    else
                        iconPath = driver.getIconPath();
                } catch (Exception ex) {
                    Logger.log(0, this,
                            Resource.ERROR_GENERAL.getValue(), ex);

                    iconPath = ICON_PATH;
                }
            }
        } finally {
            // but if there is a metadata class then let's try to use it
            if (ICON_PATH.equalsIgnoreCase(iconPath) && driver != null
                    && !Utils.isNothing(getMetadataDriver())) {
                // Because the attribute is known to be set at this point, this returns that
                // attribute rather than the driver's own metadata class.
                String metadaClassName = getMetadataClassName(driver);

                if (!Utils.isNothing(metadaClassName)) {
                    try {
                        // This instance is created only to read its icon. It is not initialised or
                        // cached in _metadata.
                        Metadata metadata = (Metadata) ObjectFactory.instance()
                                .get(metadaClassName);

                        iconPath = metadata.getIconPath();

                        // An empty icon from the metadata class falls back to the default. If
                        // creating the metadata class fails, iconPath keeps the ICON_PATH value it
                        // already had.
                        if (Utils.isNothing(iconPath))
                            iconPath = ICON_PATH;
                    } catch (Exception ex) {
                        Logger.log(0, this,
                                Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }
            }
        }

        return iconPath;
    }

    @Setter(name = ALIAS_READER)
    public void setAliasReaderClassName(String aliasesReaderClassName) {
        setAttributeValue(ALIAS_READER, aliasesReaderClassName);
    }

    @Setter(name = CONNECTOR_CLASS_NAME)
    public void setConnectorClassName(String connectorClassName) {
        setAttributeValue(CONNECTOR_CLASS_NAME, connectorClassName);
    }

    /**
     * Neither _iconPath nor _metadata is reset here. The icon updates on the next successful
     * persistNode, and the metadata updates only after free.
     */
    @Setter(name = ETL_DRIVER)
    public void setEtlDriver(String etlDrivercClassName) {
        setAttributeValue(ETL_DRIVER, etlDrivercClassName);
    }

    @Setter(name = INIT_SQL)
    public void setInitSql(String initSql) {
        setAttributeValue(INIT_SQL, initSql);
    }

    @Setter(name = JDBC_DRIVER)
    public void setJdbcDriver(String jdbcDriverClassName) {
        setAttributeValue(JDBC_DRIVER, jdbcDriverClassName);
    }

    /**
     * Sets metadata driver class name as string.
     *
     * @param metadataDriverClassName metadata driver class name.
     */
    @Setter(name = METADATA_DRIVER)
    public void setMetadataDriver(String metadataDriverClassName) {
        setAttributeValue(METADATA_DRIVER, metadataDriverClassName);
    }

    @Setter(name = PASSWORD)
    public void setPassword(String password) {
        // Stores the value exactly as given. Encryption happens only through the @Writer method.
        setAttributeValue(PASSWORD, password);
    }

    @Setter(name = PROPERTIES)
    public void setProperties(String properties) {
        setAttributeValue(PROPERTIES, properties);
    }

    /**
     * Sets connection URL as string.
     *
     * @param url connection URL.
     */
    @Setter(name = URL)
    public void setUrl(String url) {
        setAttributeValue(URL, url);
    }

    /**
     * Sets URL parameters as string.
     *
     * @param urlParams URL parameters.
     */
    @Setter(name = URL_PARAMS)
    public void setUrlParams(String urlParams) {
        setAttributeValue(URL_PARAMS, urlParams);
    }

    /**
     * Sets URL pattern as string.
     */
    @Setter(name = URL_PATTERN)
    public void setUrlPattern(String pattern) {
        setAttributeValue(URL_PATTERN, pattern);
    }

    @Setter(name = USER_ID)
    public void setUserId(String userId) {
        setAttributeValue(USER_ID, userId);
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilter() {
        // The reverse of the folder node: this node itself can be filtered, but its children
        // cannot.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilterForChildren() {
        return false;
    }
}
