/*
 * Carries the JSON-mapped result of an ETL execution: the code and file name involved, the error
 * text with an optional row and column position as a java.awt.Point, timing, a return code,
 * warnings and debug text. It also carries per-step and per-file metrics lists, plus an optional
 * raw response with its headers and HTTP status. Unknown JSON properties are ignored when reading.
 * Only the header setter does more than assign: it always builds its own map.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.awt.Point;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ETL service response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtlServiceResponse
{
  private String code;
  private String fileName;
  // Location of the error in the SQL, if any.
  private Point errorLocationInSql;
  // Transformation exception if any.
  private String exception;
  // Time when transformation started.
  private Date startTime;
  // Time when transformation finished.
  private Date endTime;
  /**
   * Primitive int, so it reads 0 when never set or absent from the JSON.
   */
  private int retCode;
  // Warnings if any.
  private String warnings;
  // Debug info if any.
  private String debugInfo;

  /**
   * Lists are stored by reference as given; they stay null until set.
   */
  private List<EtlServiceMetrics> metrics;
  private List<EtlServiceFileMetrics> fileMetrics;
  private String response;
  /**
   * Null until setResponseHeaders is called; after that call it is never null.
   */
  private Map<String, String> responseHeaders = null;
  /**
   * Boxed so that "no HTTP code" stays null instead of looking like a 0 status.
   */
  private Integer responseHttpCode = null;

  public String getCode()
  {
    return code;
  }

  public Date getEndTime()
  {
    return endTime;
  }

  public Point getErrorLocationInSql()
  {
    return errorLocationInSql;
  }

  public String getException()
  {
    return exception;
  }

  public List<EtlServiceFileMetrics> getFileMetrics()
  {
    return fileMetrics;
  }

  public String getFileName()
  {
    return fileName;
  }

  public List<EtlServiceMetrics> getMetrics()
  {
    return metrics;
  }

  public int getRetCode()
  {
    return retCode;
  }

  public Date getStartTime()
  {
    return startTime;
  }

  public String getWarnings()
  {
    return warnings;
  }

  public void setCode(final String code)
  {
    this.code = code;
  }

  public void setEndTime(final Date endTime)
  {
    this.endTime = endTime;
  }

  public void setErrorLocationInSql(final Point errorLocationInSql)
  {
    this.errorLocationInSql = errorLocationInSql;
  }

  public void setException(final String exception)
  {
    this.exception = exception;
  }

  public void setFileMetrics(final List<EtlServiceFileMetrics> fileMetrics)
  {
    this.fileMetrics = fileMetrics;
  }

  public void setFileName(final String fileName)
  {
    this.fileName = fileName;
  }

  public void setMetrics(final List<EtlServiceMetrics> metrics)
  {
    this.metrics = metrics;
  }

  public void setRetCode(final int retCode)
  {
    this.retCode = retCode;
  }

  public void setStartTime(final Date startTime)
  {
    this.startTime = startTime;
  }

  public void setWarnings(final String warnings)
  {
    this.warnings = warnings;
  }

  public String getResponse()
  {
    return response;
  }

  public void setResponse(final String response)
  {
    this.response = response;
  }

  public String getDebugInfo()
  {
    return debugInfo;
  }

  public void setDebugInfo(final String debugInfo)
  {
    this.debugInfo = debugInfo;
  }

  public Map<String, String> getResponseHeaders()
  {
    return responseHeaders;
  }

  public void setResponseHeaders(final Map<String, String> value)
  {
    // Builds a fresh map on every call instead of keeping the caller's, so later changes to the
    // argument do not show through. A null argument leaves an empty map rather than null.
    responseHeaders = new ConcurrentHashMap<>();

    // ConcurrentHashMap rejects null keys and values, so copying a map that contains one throws
    // NullPointerException, and responseHeaders has already been replaced with the empty map by
    // then.
    if (value != null)
      responseHeaders.putAll(value);
  }

  public Integer getResponseHttpCode()
  {
    return responseHttpCode;
  }

  public void setResponseHttpCode(final Integer responseHttpCode)
  {
    this.responseHttpCode = responseHttpCode;
  }
}
