package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to get a list of {@link Field}s. It could be a list of the object
 * fields or a list of SQL statement fields.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class FieldsRequest
{
  private ConnectionAlias connection;
  private String objectName;
  /**
   * Optional. The two-argument constructor leaves it null, so the request then names only an
   * object.
   */
  private String sql;

  /**
   * Jackson needs a no-argument constructor to build this class when reading JSON.
   */
  public FieldsRequest()
  {
    // Default constructor.
  }

  public FieldsRequest(final ConnectionAlias connection,
      final String objectName)
  {
    this.connection = connection;
    this.objectName = objectName;
  }

  public FieldsRequest(final ConnectionAlias connection,
      final String objectName, final String sql)
  {
    this.connection = connection;
    this.objectName = objectName;
    this.sql = sql;
  }

  public ConnectionAlias getConnection()
  {
    return connection;
  }

  public String getObjectName()
  {
    return objectName;
  }

  public String getSql()
  {
    return sql;
  }

  public void setConnection(final ConnectionAlias connection)
  {
    this.connection = connection;
  }

  public void setObjectName(final String objectName)
  {
    this.objectName = objectName;
  }

  public void setSql(final String sql)
  {
    this.sql = sql;
  }
}
