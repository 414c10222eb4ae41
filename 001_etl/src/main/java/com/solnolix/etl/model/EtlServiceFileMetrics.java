/*
 * Holds the JSON-mapped record for a single file in an ETL run: its names, the action and status,
 * where it came from and went to, start and end times, any error text, and record and file counts.
 * Unknown JSON properties are ignored when reading, so extra fields sent by a peer do not break
 * deserialization. Apart from the status constants and two counters with defaults, every field is
 * a plain property that stays null until set.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Metrics for a single data file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtlServiceFileMetrics
{
  // status constants
  public static final String SUCCESS_STATUS = "ok";
  /**
   * The status field is a free String; these constants supply its expected wire values, and
   * nothing in this class checks it against them.
   */
  public static final String ERROR_STATUS = "error";
  public static final String IN_PROGRESS_STATUS = "in-progress";
  public static final String CANCELLED_STATUS = "cancelled";

  /**
   * name and newName are separate, so both the incoming and the resulting file name can be
   * recorded.
   */
  private String name;
  private String newName;
  private String action;
  private String status;
  private String source;
  private String destination;
  private Date started;
  private Date finished;
  private String exception;
  private String originalFile;
  private String reportFile;
  private String requestId;
  /**
   * Starts at -1 rather than 0, so a missing count can be told apart from an empty file.
   */
  private Long numberOfRecords = -1L;
  /**
   * Defaults to one file per metrics entry unless set otherwise.
   */
  private Long numberOfFiles = 1L;
  private String flow;

  public String getAction()
  {
    return action;
  }

  public String getDestination()
  {
    return destination;
  }

  public String getException()
  {
    return exception;
  }

  public Date getFinished()
  {
    return finished;
  }

  public String getName()
  {
    return name;
  }

  public String getNewName()
  {
    return newName;
  }

  public String getSource()
  {
    return source;
  }

  public Date getStarted()
  {
    return started;
  }

  public String getStatus()
  {
    return status;
  }

  public void setAction(final String action)
  {
    this.action = action;
  }

  /**
   * The parameter name differs from the field, but the value is stored in destination.
   */
  public void setDestination(final String to)
  {
    this.destination = to;
  }

  public void setException(final String exception)
  {
    this.exception = exception;
  }

  public void setFinished(final Date finished)
  {
    this.finished = finished;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public void setNewName(final String newName)
  {
    this.newName = newName;
  }

  /**
   * Stored in source, matching setDestination's naming.
   */
  public void setSource(final String from)
  {
    this.source = from;
  }

  public void setStarted(final Date started)
  {
    this.started = started;
  }

  public void setStatus(final String status)
  {
    this.status = status;
  }

  public String getOriginalFile()
  {
    return originalFile;
  }

  public void setOriginalFile(final String originalFile)
  {
    this.originalFile = originalFile;
  }

  public String getReportFile()
  {
    return reportFile;
  }

  public void setReportFile(final String reportFile)
  {
    this.reportFile = reportFile;
  }

  public String getRequestId()
  {
    return requestId;
  }

  /**
   * Links this file entry to the request that processed it.
   */
  public void setRequestId(final String id)
  {
    this.requestId = id;
  }

  public Long getNumberOfRecords()
  {
    return numberOfRecords;
  }

  public void setNumberOfRecords(final Long numberOfRecords)
  {
    this.numberOfRecords = numberOfRecords;
  }

  public Long getNumberOfFiles()
  {
    return numberOfFiles;
  }

  public void setNumberOfFiles(final Long numberOfFiles)
  {
    this.numberOfFiles = numberOfFiles;
  }

  public String getFlow()
  {
    return flow;
  }

  public void setFlow(final String flow)
  {
    this.flow = flow;
  }
}
