package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to format text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormatRequest
{
  /**
   * Formatter: xml, html, json, javascript, css, sql, split or a formatter class name.
   */
  private String format;
  /**
   * Language (dialect) for the formatter; for sql may be a driver class name.
   */
  private String language;
  private String text;
  private String tenant;
  private String user;

  public String getFormat()
  {
    return format;
  }

  public void setFormat(final String format)
  {
    this.format = format;
  }

  public String getLanguage()
  {
    return language;
  }

  public void setLanguage(final String language)
  {
    this.language = language;
  }

  public String getText()
  {
    return text;
  }

  public void setText(final String text)
  {
    this.text = text;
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
