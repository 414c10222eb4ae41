/*
 * Holds the JSON-mapped counters and timestamps for one named ETL step, covering both the extract
 * and the load phase. Each phase has start and finish times, a record count, an error text and a
 * high watermark string. Another pair of timestamps per phase, the last successful ones, is kept
 * separately from the current run's times. Unknown JSON properties are ignored when reading, and
 * the two record counts start at zero.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * ETL service metrics.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtlServiceMetrics
{
  private String name;
  private Date extractStarted;
  private Date extractFinished;
  /**
   * Boxed Long defaulting to 0 so that JSON without this property still reads as zero; the getter
   * unboxes it to a primitive long.
   */
  private Long numberOfExtractedRecords = 0L;
  private Date loadStarted;
  private Date loadFinished;
  private Long numberOfLoadedRecords = 0L;
  private String exceptionDuringExtract;
  private String exceptionDuringLoad;
  /**
   * Kept apart from extractStarted and extractFinished so the most recent successful run is still
   * available after a failed one.
   */
  private Date lastSuccessfulExtractStarted;
  private Date lastSuccessfulExtractFinished;
  private Date lastSuccessfulLoadStarted;
  private Date lastSuccessfulLoadFinished;
  /**
   * Stored as an opaque String, so any watermark type (date, number, key) can be carried without
   * conversion here.
   */
  private String highWatermarkOnExtract;
  private String highWatermarkOnLoad;
  private String flow;
  private String warning;

  public String getExceptionDuringExtract()
  {
    return exceptionDuringExtract;
  }

  public String getExceptionDuringLoad()
  {
    return exceptionDuringLoad;
  }

  public Date getExtractFinished()
  {
    return extractFinished;
  }

  public Date getExtractStarted()
  {
    return extractStarted;
  }

  public Date getLastSuccessfulExtractFinished()
  {
    return lastSuccessfulExtractFinished;
  }

  public Date getLastSuccessfulExtractStarted()
  {
    return lastSuccessfulExtractStarted;
  }

  public Date getLastSuccessfulLoadFinished()
  {
    return lastSuccessfulLoadFinished;
  }

  public Date getLastSuccessfulLoadStarted()
  {
    return lastSuccessfulLoadStarted;
  }

  public Date getLoadFinished()
  {
    return loadFinished;
  }

  public Date getLoadStarted()
  {
    return loadStarted;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Auto-unboxes the Long field, so a null stored through setNumberOfExtractedRecords makes this
   * call throw NullPointerException.
   */
  public long getNumberOfExtractedRecords()
  {
    return numberOfExtractedRecords;
  }

  /**
   * Same unboxing as the extracted count: a null set through setNumberOfLoadedRecords throws here.
   */
  public long getNumberOfLoadedRecords()
  {
    return numberOfLoadedRecords;
  }

  public void setExceptionDuringExtract(final String exceptionDuringExtract)
  {
    this.exceptionDuringExtract = exceptionDuringExtract;
  }

  public void setExceptionDuringLoad(final String exceptionDuringLoad)
  {
    this.exceptionDuringLoad = exceptionDuringLoad;
  }

  public void setExtractFinished(final Date extractFinished)
  {
    this.extractFinished = extractFinished;
  }

  public void setExtractStarted(final Date extractStarted)
  {
    this.extractStarted = extractStarted;
  }

  public void setLastSuccessfulExtractFinished(
      final Date lastSuccessfulExtractFinished)
  {
    this.lastSuccessfulExtractFinished = lastSuccessfulExtractFinished;
  }

  public void setLastSuccessfulExtractStarted(
      final Date lastSuccessfulExtractStarted)
  {
    this.lastSuccessfulExtractStarted = lastSuccessfulExtractStarted;
  }

  public void setLastSuccessfulLoadFinished(
      final Date lastSuccessfulLoadFinished)
  {
    this.lastSuccessfulLoadFinished = lastSuccessfulLoadFinished;
  }

  public void setLastSuccessfulLoadStarted(
      final Date lastSuccessfulLoadStarted)
  {
    this.lastSuccessfulLoadStarted = lastSuccessfulLoadStarted;
  }

  public void setLoadFinished(final Date loadFinished)
  {
    this.loadFinished = loadFinished;
  }

  public void setLoadStarted(final Date loadStarted)
  {
    this.loadStarted = loadStarted;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  /**
   * Accepts a boxed Long, so null is storable even though the getter returns a primitive.
   */
  public void setNumberOfExtractedRecords(final Long numberOfExtractedRecords)
  {
    this.numberOfExtractedRecords = numberOfExtractedRecords;
  }

  public void setNumberOfLoadedRecords(final Long numberOfLoadedRecords)
  {
    this.numberOfLoadedRecords = numberOfLoadedRecords;
  }

  public String getHighWatermarkOnExtract()
  {
    return highWatermarkOnExtract;
  }

  public void setHighWatermarkOnExtract(final String highWatermarkOnExtract)
  {
    this.highWatermarkOnExtract = highWatermarkOnExtract;
  }

  public String getHighWatermarkOnLoad()
  {
    return highWatermarkOnLoad;
  }

  public void setHighWatermarkOnLoad(final String highWatermarkOnLoad)
  {
    this.highWatermarkOnLoad = highWatermarkOnLoad;
  }

  public String getFlow()
  {
    return flow;
  }

  public void setFlow(final String flow)
  {
    this.flow = flow;
  }

  public String getWarning()
  {
    return warning;
  }

  /**
   * warning is a single String, separate from the two exception fields.
   */
  public void setWarning(final String warning)
  {
    this.warning = warning;
  }
}
