/*
 * Represents a data set in a JSON-friendly form: a name, a metadata list of fields and a data list
 * of records, each record an insertion-ordered map from column name to value. equals compares
 * name, metadata in order and records in order. Within each record, entries are matched by key, so
 * key order does not matter. hashCode uses only list presence, list sizes and record key sets, so
 * any two equal sets hash the same.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solnolix.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple JSON-friendly representation of the data set. It consists of a
 * metadata part and data part.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class JsonDataSet
{
  private String name;
  private List<JsonDataSetField> metadata;
  private List<LinkedHashMap<String, Object>> data;

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public List<JsonDataSetField> getMetadata()
  {
    return metadata;
  }

  public void setMetadata(final List<JsonDataSetField> fields)
  {
    this.metadata = fields;
  }

  public List<LinkedHashMap<String, Object>> getData()
  {
    return data;
  }

  public void setData(final List<LinkedHashMap<String, Object>> data)
  {
    this.data = data;
  }

  @Override
  public boolean equals(final Object toCompare)
  {
    // instanceof is false for null, so equals(null) returns false without a separate check.
    if (!(toCompare instanceof JsonDataSet))
      return false;

    final JsonDataSet obj = (JsonDataSet) toCompare;

    if (!Utils.equals(this.getName(), obj.getName()))
      return false;

    // Presence and size are checked before the loops, so the get(index++) calls on the other list
    // can never run past its end.
    if ((this.getMetadata() == null && obj.getMetadata() != null)
        || (this.getMetadata() != null && obj.getMetadata() == null)
        || (this.getMetadata() != null
            && this.getMetadata().size() != obj.getMetadata().size()))
      return false;

    if ((this.getData() == null && obj.getData() != null)
        || (this.getData() != null && obj.getData() == null)
        || (this.getData() != null
            && this.getData().size() != obj.getData().size()))
      return false;

    // Compares metadata position by position: the same fields in a different order make the sets
    // unequal.
    int index = 0;
    if (this.getMetadata() != null)
    {
      for (final JsonDataSetField field : this.getMetadata())
        if (!field.equals(obj.getMetadata().get(index++)))
          return false;
    }

    // Records are also compared by position, using the same counter reset to 0.
    index = 0;
    if (this.getData() != null)
    {
      for (final LinkedHashMap<String, Object> record : this.getData())
      {
        final LinkedHashMap<String, Object> recordToCompare = obj.getData()
            .get(index++);

        // Two null records match. A null against a non-null record, or records of different sizes,
        // do not.
        if ((record == null && recordToCompare != null)
            || (record != null && recordToCompare == null)
            || (record != null && record.size() != recordToCompare.size()))
          return false;

        if (record != null)
        {
          for (final Map.Entry<String, Object> entry : record.entrySet())
          {
            final Object value = entry.getValue();

            // containsKey is checked separately because get alone returns null both for a missing
            // key and for a key mapped to null. Since the sizes are equal and every key here is
            // present there, the key sets are identical.
            if (!recordToCompare.containsKey(entry.getKey()))
              return false;

            Object valueToCompare = recordToCompare.get(entry.getKey());

            // Element comparison is delegated to Utils.equals, the same helper used for the names.
            if (!Utils.equals(value, valueToCompare))
              return false;
          }
        }
      }
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Built only from parts that equals compares exactly: list presence, list sizes and record keys.
    int result = this.getMetadata() == null ? -1 : this.getMetadata().size();
    // With no data the result is folded once more; for example null metadata and null data give 31
    // * -1 - 1 = -32.
    if (this.getData() == null)
      return 31 * result - 1;
    for (final LinkedHashMap<String, Object> record : this.getData())
      result = 31 * result + (record == null ? -1 : record.keySet().hashCode());
    return result;
  }
}
