/*
 * Holds a text, a byte array and an error flag; nothing stops both contents from being set, the
 * array is stored and returned without copying, and Jackson writes it as a Base64 string.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Text or binary content, or an error text when error is true.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message
{
  private String message;
  private byte[] data;
  private boolean error;

  public String getMessage()
  {
    return message;
  }

  public void setMessage(final String message)
  {
    this.message = message;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(final byte[] data)
  {
    this.data = data;
  }

  public boolean isError()
  {
    return error;
  }

  public void setError(final boolean error)
  {
    this.error = error;
  }
}
