package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to write data to a file of a connection (or to get the full name of the file).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SaveRequest
{
  private String fileName;
  private ConnectionAlias destination;
  /**
   * Text written in UTF-8.
   */
  private String data;
  /**
   * True creates the folder when missing.
   */
  private boolean createFolder;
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

  public String getData()
  {
    return data;
  }

  public void setData(final String data)
  {
    this.data = data;
  }

  public boolean isCreateFolder()
  {
    return createFolder;
  }

  public void setCreateFolder(final boolean createFolder)
  {
    this.createFolder = createFolder;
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
