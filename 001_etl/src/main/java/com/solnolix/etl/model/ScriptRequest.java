package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Script run on the server; the script sees this request as "request" and may change input and
 * success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptRequest
{
  private String script;
  /**
   * Script engine name; JavaScript when empty.
   */
  private String language;
  private String input;
  private boolean success;
  private String tenant;
  private String user;

  public String getScript()
  {
    return script;
  }

  public void setScript(final String script)
  {
    this.script = script;
  }

  public String getLanguage()
  {
    return language;
  }

  public void setLanguage(final String language)
  {
    this.language = language;
  }

  public String getInput()
  {
    return input;
  }

  public void setInput(final String input)
  {
    this.input = input;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public void setSuccess(final boolean success)
  {
    this.success = success;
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
