/*
 * Bean with two strings that are returned after formatting; either may be null, because neither
 * setter checks its argument.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Formatted text and the formatter's message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormatResponse
{
  private String text;
  private String message;

  public String getText()
  {
    return text;
  }

  public void setText(final String text)
  {
    this.text = text;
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
