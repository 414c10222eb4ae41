/*
 * Recursive bean for a field: name, numeric JDBC type code, native type name, nullability, and an
 * optional list of child Fields that repeat the same shape at each level.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Field of an object or a query; nested fields for hierarchical data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field
{
  private String name;
  /**
   * java.sql.Types code.
   */
  private int jdbcType;
  /**
   * Native type name.
   */
  private String type;
  /**
   * False when the JSON omits it.
   */
  private boolean nullable;
  /**
   * Null or empty for a flat field; each child is itself a Field, so only the data limits the
   * depth of nesting.
   */
  private List<Field> fields;

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public int getJdbcType()
  {
    return jdbcType;
  }

  public void setJdbcType(final int jdbcType)
  {
    this.jdbcType = jdbcType;
  }

  public String getType()
  {
    return type;
  }

  public void setType(final String type)
  {
    this.type = type;
  }

  public boolean isNullable()
  {
    return nullable;
  }

  public void setNullable(final boolean nullable)
  {
    this.nullable = nullable;
  }

  public List<Field> getFields()
  {
    return fields;
  }

  public void setFields(final List<Field> fields)
  {
    this.fields = fields;
  }
}
