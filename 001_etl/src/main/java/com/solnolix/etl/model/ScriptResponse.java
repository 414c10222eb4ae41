package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of a script: its return value as text, and the input and success the script left.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptResponse
{
  private String output;
  private String response;
  private boolean success;

  public String getOutput()
  {
    return output;
  }

  public void setOutput(final String output)
  {
    this.output = output;
  }

  public String getResponse()
  {
    return response;
  }

  public void setResponse(final String response)
  {
    this.response = response;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public void setSuccess(final boolean success)
  {
    this.success = success;
  }
}
