/*
 * Status bean for one task in plain fields: identity (request id, owner, name, tenant, language,
 * code, type), times (start, last check, last record received, duration) and counters (latency and
 * records processed). No method computes anything, so every value, duration included, is set from
 * outside and returned as stored. The Date fields keep the caller's mutable objects, so changing
 * one after setting it also changes this snapshot. By default, Jackson writes these dates as epoch
 * milliseconds unless the mapper is configured otherwise.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Snapshot of a running ETL request or task.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunningTask
{
  private String requestId;
  private String owner;
  private String name;
  /**
   * Duration is not computed from this value; a task started 1500 ms earlier reads 1500 only if
   * the caller set that.
   */
  private Date started;
  private String code;
  private String type;
  private String tenant;
  private String language;
  /**
   * The four latency values are set one by one, so nothing here keeps minLatency within avgLatency
   * and maxLatency.
   */
  private long latency;
  private long maxLatency;
  private long minLatency;
  private long avgLatency;
  private long recordsProcessed;
  /**
   * Not derived from recordsProcessed; the caller keeps it in step with lastCheck.
   */
  private long recordsProcessedSinceLastCheck;
  private Date lastCheck;
  private Date lastTimeRecordsReceivedDate;
  /**
   * Free text; this class does not define its format.
   */
  private String snapshot;
  /**
   * Milliseconds since started.
   */
  private long duration;

  public String getRequestId()
  {
    return requestId;
  }

  public void setRequestId(final String requestId)
  {
    this.requestId = requestId;
  }

  public String getOwner()
  {
    return owner;
  }

  public void setOwner(final String owner)
  {
    this.owner = owner;
  }

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public Date getStarted()
  {
    return started;
  }

  public void setStarted(final Date started)
  {
    this.started = started;
  }

  public String getCode()
  {
    return code;
  }

  public void setCode(final String code)
  {
    this.code = code;
  }

  public String getType()
  {
    return type;
  }

  public void setType(final String type)
  {
    this.type = type;
  }

  public String getTenant()
  {
    return tenant;
  }

  public void setTenant(final String tenant)
  {
    this.tenant = tenant;
  }

  public String getLanguage()
  {
    return language;
  }

  public void setLanguage(final String language)
  {
    this.language = language;
  }

  public long getLatency()
  {
    return latency;
  }

  public void setLatency(final long latency)
  {
    this.latency = latency;
  }

  public long getMaxLatency()
  {
    return maxLatency;
  }

  public void setMaxLatency(final long maxLatency)
  {
    this.maxLatency = maxLatency;
  }

  public long getMinLatency()
  {
    return minLatency;
  }

  public void setMinLatency(final long minLatency)
  {
    this.minLatency = minLatency;
  }

  public long getAvgLatency()
  {
    return avgLatency;
  }

  public void setAvgLatency(final long avgLatency)
  {
    this.avgLatency = avgLatency;
  }

  public long getRecordsProcessed()
  {
    return recordsProcessed;
  }

  public void setRecordsProcessed(final long recordsProcessed)
  {
    this.recordsProcessed = recordsProcessed;
  }

  public long getRecordsProcessedSinceLastCheck()
  {
    return recordsProcessedSinceLastCheck;
  }

  public void setRecordsProcessedSinceLastCheck(final long recordsProcessedSinceLastCheck)
  {
    this.recordsProcessedSinceLastCheck = recordsProcessedSinceLastCheck;
  }

  public Date getLastCheck()
  {
    return lastCheck;
  }

  public void setLastCheck(final Date lastCheck)
  {
    this.lastCheck = lastCheck;
  }

  public Date getLastTimeRecordsReceivedDate()
  {
    return lastTimeRecordsReceivedDate;
  }

  public void setLastTimeRecordsReceivedDate(final Date lastTimeRecordsReceivedDate)
  {
    this.lastTimeRecordsReceivedDate = lastTimeRecordsReceivedDate;
  }

  public String getSnapshot()
  {
    return snapshot;
  }

  public void setSnapshot(final String snapshot)
  {
    this.snapshot = snapshot;
  }

  public long getDuration()
  {
    return duration;
  }

  public void setDuration(final long duration)
  {
    this.duration = duration;
  }
}
