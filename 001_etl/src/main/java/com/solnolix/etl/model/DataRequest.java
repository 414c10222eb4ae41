package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to read data of a connection: an object (table, file) or SQL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataRequest
{
  private ConnectionAlias alias;
  private String objectName;
  private String owner;
  private String sql;
  /**
   * Greater than 0 limits the rows read.
   */
  private int maxRecords;
  /**
   * True runs sql as one script instead of splitting it into statements.
   */
  private boolean sqlScript;
  /**
   * True returns each result as a JsonDataSet, false as JSON text.
   */
  private boolean asPojo;
  /**
   * True returns the content of the object as it is.
   */
  private boolean directDownload;
  private String tenant;
  private String user;

  public ConnectionAlias getAlias()
  {
    return alias;
  }

  public void setAlias(final ConnectionAlias alias)
  {
    this.alias = alias;
  }

  public String getObjectName()
  {
    return objectName;
  }

  public void setObjectName(final String objectName)
  {
    this.objectName = objectName;
  }

  public String getOwner()
  {
    return owner;
  }

  public void setOwner(final String owner)
  {
    this.owner = owner;
  }

  public String getSql()
  {
    return sql;
  }

  public void setSql(final String sql)
  {
    this.sql = sql;
  }

  public int getMaxRecords()
  {
    return maxRecords;
  }

  public void setMaxRecords(final int maxRecords)
  {
    this.maxRecords = maxRecords;
  }

  public boolean isSqlScript()
  {
    return sqlScript;
  }

  public void setSqlScript(final boolean sqlScript)
  {
    this.sqlScript = sqlScript;
  }

  public boolean isAsPojo()
  {
    return asPojo;
  }

  public void setAsPojo(final boolean asPojo)
  {
    this.asPojo = asPojo;
  }

  public boolean isDirectDownload()
  {
    return directDownload;
  }

  public void setDirectDownload(final boolean directDownload)
  {
    this.directDownload = directDownload;
  }

  public String getTenant()
  {
    return tenant;
  }

  public void setTenant(final String tenant)
  {
    this.tenant = tenant;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(final String user)
  {
    this.user = user;
  }
}
