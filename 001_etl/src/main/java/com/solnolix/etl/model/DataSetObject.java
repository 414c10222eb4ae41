/*
 * Bean for one entry of an object listing; name, type and size are all kept as text.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Object of a connection: a table, view or file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSetObject
{
  private String name;
  private String type;
  /**
   * A string, so this class never parses, converts or checks it as a number.
   */
  private String size;

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public String getType()
  {
    return type;
  }

  public void setType(final String type)
  {
    this.type = type;
  }

  public String getSize()
  {
    return size;
  }

  public void setSize(final String size)
  {
    this.size = size;
  }
}
