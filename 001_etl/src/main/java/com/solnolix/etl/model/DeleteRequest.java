/*
 * JSON bean naming one file to delete, the connection that holds it, and the tenant and user;
 * every setter stores its value as given.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to delete a file of a connection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteRequest
{
  private String fileName;
  /**
   * The same ConnectionAlias bean that the data and save requests carry, so the destination
   * arrives with its full connection settings.
   */
  private ConnectionAlias destination;
  private String tenant;
  private String user;

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(final String fileName)
  {
    this.fileName = fileName;
  }

  public ConnectionAlias getDestination()
  {
    return destination;
  }

  public void setDestination(final ConnectionAlias destination)
  {
    this.destination = destination;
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
