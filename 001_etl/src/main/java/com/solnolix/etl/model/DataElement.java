package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One result of a data request: JSON text or a data set, the message of a statement that returns
 * no rows, or the error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataElement
{
  private String json;
  private JsonDataSet dataSet;
  private String errorMessage;
  private String message;

  public String getJson()
  {
    return json;
  }

  public void setJson(final String json)
  {
    this.json = json;
  }

  public JsonDataSet getDataSet()
  {
    return dataSet;
  }

  public void setDataSet(final JsonDataSet dataSet)
  {
    this.dataSet = dataSet;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  public void setErrorMessage(final String errorMessage)
  {
    this.errorMessage = errorMessage;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(final String message)
  {
    this.message = message;
  }
}
