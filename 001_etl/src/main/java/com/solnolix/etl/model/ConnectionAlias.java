/*
 * Mutable Jackson bean that carries every setting of one connection: its address and credentials,
 * driver, connector and metadata class names, catalog, database and schema, response handling,
 * behaviour flags and size limits, an opaque data object, the parent node's classes, and the
 * calling tenant and user. Each property has a plain getter and setter that store and return the
 * value as given, with no checks, defaults or conversions, so null stays null. JSON properties
 * that have no setter here are skipped instead of failing deserialisation.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Connection (database, file or API) as the REST service receives it; the service turns it into an
 * Alias. The parent* properties describe the connection of a parent node (see Alias.getParentAlias).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectionAlias
{
  /**
   * Used as given; the class neither trims the name nor checks that it is unique or non-empty.
   */
  private String name;
  /**
   * Stored as given; this class does not parse or validate it as a URL.
   */
  private String url;
  private String userId;
  private String password;
  /**
   * Kept as one unparsed string; this class does not split it into separate parameters.
   */
  private String params;
  /**
   * SQL text held verbatim; this class neither runs nor validates it.
   */
  private String initSql;
  private String jdbcDriverClass;
  /**
   * Only a part of the metadata cache key; the JDBC driver used is jdbcDriverClass.
   */
  private String driverClassName;
  private String connectorClassName;
  /**
   * Free text; this class enforces no set of allowed values.
   */
  private String transport;
  private String catalog;
  private String database;
  /**
   * Catalog, database and schema are independent strings; none of them is derived from the URL
   * here.
   */
  private String schema;
  private String etlDriverClassName;
  private String metadataClassName;
  /**
   * Unparsed text; this class builds no field list from it.
   */
  private String defaultFields;
  private String responseFileName;
  /**
   * Only the variable name is held here; this class sets no variable.
   */
  private String responseHttpCodeVariable;
  /**
   * Jackson maps the is* getters of the five boolean properties to the names autoCommit,
   * currentOnly, noOwner, alwaysEncloseTableAndColumnsInQuotes and varcharOnly; a missing or null
   * JSON value leaves false.
   */
  private boolean autoCommit;
  private boolean currentOnly;
  private boolean noOwner;
  private boolean alwaysEncloseTableAndColumnsInQuotes;
  private boolean varcharOnly;
  /**
   * The three int limits have no range check, so negative values are stored as given, and each
   * reads 0 when the JSON omits it.
   */
  private int maxRows;
  private int fetchSize;
  private int maxFieldSize;
  /**
   * Boxed, so an absent multiplier stays null and can be told apart from an explicit value, which
   * the int limits above cannot do.
   */
  private Double stringFieldSizeMultiplier;
  /**
   * Data handed to the connection as it is (Alias.setCData).
   */
  private Object cDataObject;
  /**
   * The six parent* strings are independent of the connection's own class names above; nothing
   * here copies one into the other or checks that they match.
   */
  private String parentJdbcDriverClass;
  private String parentMetadataDriverClassname;
  /**
   * Held as a plain string; this class does not compile it or match anything against it.
   */
  private String parentUrlPattern;
  private String parentEtlDriverClassname;
  private String parentConnectorClassname;
  private String parentTransport;
  /**
   * Tenant and user the request runs for.
   */
  private String appTenant;
  /**
   * Separate from the tenant and user fields of the request beans that wrap this alias; this class
   * does not reconcile the two.
   */
  private String appUser;

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(final String url)
  {
    this.url = url;
  }

  public String getUserId()
  {
    return userId;
  }

  public void setUserId(final String userId)
  {
    this.userId = userId;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(final String password)
  {
    this.password = password;
  }

  public String getParams()
  {
    return params;
  }

  public void setParams(final String params)
  {
    this.params = params;
  }

  public String getInitSql()
  {
    return initSql;
  }

  public void setInitSql(final String initSql)
  {
    this.initSql = initSql;
  }

  public String getJdbcDriverClass()
  {
    return jdbcDriverClass;
  }

  public void setJdbcDriverClass(final String jdbcDriverClass)
  {
    this.jdbcDriverClass = jdbcDriverClass;
  }

  public String getDriverClassName()
  {
    return driverClassName;
  }

  public void setDriverClassName(final String driverClassName)
  {
    this.driverClassName = driverClassName;
  }

  public String getConnectorClassName()
  {
    return connectorClassName;
  }

  public void setConnectorClassName(final String connectorClassName)
  {
    this.connectorClassName = connectorClassName;
  }

  public String getTransport()
  {
    return transport;
  }

  public void setTransport(final String transport)
  {
    this.transport = transport;
  }

  public String getCatalog()
  {
    return catalog;
  }

  public void setCatalog(final String catalog)
  {
    this.catalog = catalog;
  }

  public String getDatabase()
  {
    return database;
  }

  public void setDatabase(final String database)
  {
    this.database = database;
  }

  public String getSchema()
  {
    return schema;
  }

  public void setSchema(final String schema)
  {
    this.schema = schema;
  }

  public String getEtlDriverClassName()
  {
    return etlDriverClassName;
  }

  public void setEtlDriverClassName(final String etlDriverClassName)
  {
    this.etlDriverClassName = etlDriverClassName;
  }

  public String getMetadataClassName()
  {
    return metadataClassName;
  }

  public void setMetadataClassName(final String metadataClassName)
  {
    this.metadataClassName = metadataClassName;
  }

  public String getDefaultFields()
  {
    return defaultFields;
  }

  public void setDefaultFields(final String defaultFields)
  {
    this.defaultFields = defaultFields;
  }

  public String getResponseFileName()
  {
    return responseFileName;
  }

  public void setResponseFileName(final String responseFileName)
  {
    this.responseFileName = responseFileName;
  }

  public String getResponseHttpCodeVariable()
  {
    return responseHttpCodeVariable;
  }

  public void setResponseHttpCodeVariable(final String responseHttpCodeVariable)
  {
    this.responseHttpCodeVariable = responseHttpCodeVariable;
  }

  public boolean isAutoCommit()
  {
    return autoCommit;
  }

  public void setAutoCommit(final boolean autoCommit)
  {
    this.autoCommit = autoCommit;
  }

  public boolean isCurrentOnly()
  {
    return currentOnly;
  }

  public void setCurrentOnly(final boolean currentOnly)
  {
    this.currentOnly = currentOnly;
  }

  public boolean isNoOwner()
  {
    return noOwner;
  }

  public void setNoOwner(final boolean noOwner)
  {
    this.noOwner = noOwner;
  }

  public boolean isAlwaysEncloseTableAndColumnsInQuotes()
  {
    return alwaysEncloseTableAndColumnsInQuotes;
  }

  public void setAlwaysEncloseTableAndColumnsInQuotes(final boolean alwaysEncloseTableAndColumnsInQuotes)
  {
    this.alwaysEncloseTableAndColumnsInQuotes = alwaysEncloseTableAndColumnsInQuotes;
  }

  public boolean isVarcharOnly()
  {
    return varcharOnly;
  }

  public void setVarcharOnly(final boolean varcharOnly)
  {
    this.varcharOnly = varcharOnly;
  }

  public int getMaxRows()
  {
    return maxRows;
  }

  public void setMaxRows(final int maxRows)
  {
    this.maxRows = maxRows;
  }

  public int getFetchSize()
  {
    return fetchSize;
  }

  public void setFetchSize(final int fetchSize)
  {
    this.fetchSize = fetchSize;
  }

  public int getMaxFieldSize()
  {
    return maxFieldSize;
  }

  public void setMaxFieldSize(final int maxFieldSize)
  {
    this.maxFieldSize = maxFieldSize;
  }

  public Double getStringFieldSizeMultiplier()
  {
    return stringFieldSizeMultiplier;
  }

  /**
   * Accepts null, which clears a multiplier that was set earlier.
   */
  public void setStringFieldSizeMultiplier(final Double stringFieldSizeMultiplier)
  {
    this.stringFieldSizeMultiplier = stringFieldSizeMultiplier;
  }

  public Object getCDataObject()
  {
    return cDataObject;
  }

  /**
   * Stores the reference, not a copy, so later changes the caller makes to a mutable object show
   * through getCDataObject.
   */
  public void setCDataObject(final Object cDataObject)
  {
    this.cDataObject = cDataObject;
  }

  public String getParentJdbcDriverClass()
  {
    return parentJdbcDriverClass;
  }

  public void setParentJdbcDriverClass(final String parentJdbcDriverClass)
  {
    this.parentJdbcDriverClass = parentJdbcDriverClass;
  }

  public String getParentMetadataDriverClassname()
  {
    return parentMetadataDriverClassname;
  }

  public void setParentMetadataDriverClassname(final String parentMetadataDriverClassname)
  {
    this.parentMetadataDriverClassname = parentMetadataDriverClassname;
  }

  public String getParentUrlPattern()
  {
    return parentUrlPattern;
  }

  public void setParentUrlPattern(final String parentUrlPattern)
  {
    this.parentUrlPattern = parentUrlPattern;
  }

  public String getParentEtlDriverClassname()
  {
    return parentEtlDriverClassname;
  }

  public void setParentEtlDriverClassname(final String parentEtlDriverClassname)
  {
    this.parentEtlDriverClassname = parentEtlDriverClassname;
  }

  public String getParentConnectorClassname()
  {
    return parentConnectorClassname;
  }

  public void setParentConnectorClassname(final String parentConnectorClassname)
  {
    this.parentConnectorClassname = parentConnectorClassname;
  }

  public String getParentTransport()
  {
    return parentTransport;
  }

  public void setParentTransport(final String parentTransport)
  {
    this.parentTransport = parentTransport;
  }

  public String getAppTenant()
  {
    return appTenant;
  }

  public void setAppTenant(final String appTenant)
  {
    this.appTenant = appTenant;
  }

  public String getAppUser()
  {
    return appUser;
  }

  public void setAppUser(final String appUser)
  {
    this.appUser = appUser;
  }
}
