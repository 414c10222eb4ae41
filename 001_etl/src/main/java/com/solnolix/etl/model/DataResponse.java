package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Results of a data request, one element per statement.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataResponse
{
  private List<DataElement> data;

  public List<DataElement> getData()
  {
    return data;
  }

  public void setData(final List<DataElement> data)
  {
    this.data = data;
  }
}
