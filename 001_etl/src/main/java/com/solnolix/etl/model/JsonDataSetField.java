/*
 * JSON bean for one column of a JSON data set, with every attribute held as a string, including
 * the type code, size, scale and flags. equals and hashCode both use all eight fields through
 * null-tolerant Objects helpers, so they stay consistent for hash sets and maps.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Field of a JsonDataSet, as the JSON data set connector writes it: every attribute is text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonDataSetField
{
  private String name;
  /**
   * java.sql.Types code.
   */
  private String type;
  private String nativeType;
  private String size;
  private String scale;
  private String nullable;
  /**
   * "true" when the values are encoded; key likewise for key fields.
   */
  private String encode;
  private String key;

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

  /**
   * The annotation is on both getter and setter so that writing and reading agree on the JSON name
   * native_type.
   */
  @JsonProperty("native_type")
  public String getNativeType()
  {
    return nativeType;
  }

  @JsonProperty("native_type")
  public void setNativeType(final String nativeType)
  {
    this.nativeType = nativeType;
  }

  public String getSize()
  {
    return size;
  }

  public void setSize(final String size)
  {
    this.size = size;
  }

  public String getScale()
  {
    return scale;
  }

  public void setScale(final String scale)
  {
    this.scale = scale;
  }

  public String getNullable()
  {
    return nullable;
  }

  public void setNullable(final String nullable)
  {
    this.nullable = nullable;
  }

  public String getEncode()
  {
    return encode;
  }

  public void setEncode(final String encode)
  {
    this.encode = encode;
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(final String key)
  {
    this.key = key;
  }

  @Override
  public boolean equals(final Object toCompare)
  {
    // instanceof also rejects null, so equals(null) is false, while an instance of a subclass can
    // still compare equal.
    if (!(toCompare instanceof JsonDataSetField))
      return false;

    final JsonDataSetField obj = (JsonDataSetField) toCompare;

    // Compared as text: sizes "12" and "012" differ, and so do the flags "true" and "TRUE".
    return Objects.equals(name, obj.name) && Objects.equals(type, obj.type)
        && Objects.equals(nativeType, obj.nativeType) && Objects.equals(size, obj.size)
        && Objects.equals(scale, obj.scale) && Objects.equals(nullable, obj.nullable)
        && Objects.equals(encode, obj.encode) && Objects.equals(key, obj.key);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name, type, nativeType, size, scale, nullable, encode, key);
  }
}
