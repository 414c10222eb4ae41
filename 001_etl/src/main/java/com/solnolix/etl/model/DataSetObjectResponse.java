/*
 * Carries an object list and an error text side by side; nothing here stops both from being set or
 * both from being null, so readers check each field.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Objects of a connection, or the error that stopped reading them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSetObjectResponse
{
  private List<DataSetObject> objects;
  private String error;

  public List<DataSetObject> getObjects()
  {
    return objects;
  }

  /**
   * Keeps the caller's list reference without copying it.
   */
  public void setObjects(final List<DataSetObject> objects)
  {
    this.objects = objects;
  }

  public String getError()
  {
    return error;
  }

  public void setError(final String error)
  {
    this.error = error;
  }
}
