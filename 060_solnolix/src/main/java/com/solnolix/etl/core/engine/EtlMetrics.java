/*
 * Holds the mutable metrics of one named block: extract and load times, record counts, files read
 * and created, and failure text. EtlMetricsTracker creates each object and fills it. The getters
 * return the fields exactly as stored, and the setters store what they get with no checks. On a
 * phase that ends without an exception, the tracker copies the current start and finish times into
 * the last-successful fields. After a failure those fields still hold the times of the last good
 * phase of the same object, while the exception fields hold the latest failure text.
 */
package com.solnolix.etl.core.engine;

import java.util.Date;

/**
 * Metrics of one block of a scenario: when it extracted and loaded, how many records, the files it
 * read and created, and what went wrong.
 */
public class EtlMetrics {
    private String _name;
    /**
     * Set after a successful extract from the data set's file name to read, so it stays null for
     * sources that read no file.
     */
    private String _lastReadFile;
    /**
     * Set by the connector loader when its parameters report a real file name, and only for
     * destinations with metrics enabled.
     */
    private String _lastCreatedFile;
    private Date _extractStarted;
    private Date _extractFinished;
    /**
     * Starts at zero rather than null, so a block that never reports records reads as 0. The
     * tracker overwrites it with the count when the extract ends, failed or not.
     */
    private Long _numberOfExtractedRecords = 0L;
    private Date _loadStarted;
    private Date _loadFinished;
    /**
     * Starts at zero like the extracted count. The tracker overwrites it with the loader's count
     * when the load ends, failed or not.
     */
    private Long _numberOfLoadedRecords = 0L;
    /**
     * Exception message, or the exception's toString when the message is empty. A later successful
     * extract does not clear it.
     */
    private String _exceptionDuringExtract;
    private String _exceptionDuringLoad;
    /**
     * Copied from the extract start and finish only when an extract finishes without an exception.
     * After a failed run these still show the previous good run's times.
     */
    private Date _lastSuccessfulExtractStarted;
    private Date _lastSuccessfulExtractFinished;
    private Date _lastSuccessfulLoadStarted;
    private Date _lastSuccessfulLoadFinished;
    private Object _highWatermarkOnExtract;
    private Object _highWatermarkOnLoad;
    /**
     * Flow id of the tracker that created this entry, set by EtlMetricsTracker.get.
     */
    private String _flow;
    private String _warning;

    public String getName() {
        return _name;
    }

    public String getLastReadFile() {
        return _lastReadFile;
    }

    public String getLastCreatedFile() {
        return _lastCreatedFile;
    }

    public Date getExtractStarted() {
        return _extractStarted;
    }

    public Date getExtractFinished() {
        return _extractFinished;
    }

    public Long getNumberOfExtractedRecords() {
        return _numberOfExtractedRecords;
    }

    public Date getLoadStarted() {
        return _loadStarted;
    }

    public Date getLoadFinished() {
        return _loadFinished;
    }

    public Long getNumberOfLoadedRecords() {
        return _numberOfLoadedRecords;
    }

    public String getExceptionDuringExtract() {
        return _exceptionDuringExtract;
    }

    public String getExceptionDuringLoad() {
        return _exceptionDuringLoad;
    }

    public Date getLastSuccessfulExtractStarted() {
        return _lastSuccessfulExtractStarted;
    }

    public Date getLastSuccessfulExtractFinished() {
        return _lastSuccessfulExtractFinished;
    }

    public Date getLastSuccessfulLoadStarted() {
        return _lastSuccessfulLoadStarted;
    }

    public Date getLastSuccessfulLoadFinished() {
        return _lastSuccessfulLoadFinished;
    }

    public Object getHighWatermarkOnExtract() {
        return _highWatermarkOnExtract;
    }

    public Object getHighWatermarkOnLoad() {
        return _highWatermarkOnLoad;
    }

    public String getFlow() {
        return _flow;
    }

    public String getWarning() {
        return _warning;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setLastReadFile(String value) {
        _lastReadFile = value;
    }

    public void setLastCreatedFile(String value) {
        _lastCreatedFile = value;
    }

    public void setExtractStarted(Date value) {
        _extractStarted = value;
    }

    public void setExtractFinished(Date value) {
        _extractFinished = value;
    }

    public void setNumberOfExtractedRecords(Long value) {
        _numberOfExtractedRecords = value;
    }

    public void setLoadStarted(Date value) {
        _loadStarted = value;
    }

    public void setLoadFinished(Date value) {
        _loadFinished = value;
    }

    public void setNumberOfLoadedRecords(Long value) {
        _numberOfLoadedRecords = value;
    }

    public void setExceptionDuringExtract(String value) {
        _exceptionDuringExtract = value;
    }

    public void setExceptionDuringLoad(String value) {
        _exceptionDuringLoad = value;
    }

    public void setLastSuccessfulExtractStarted(Date value) {
        _lastSuccessfulExtractStarted = value;
    }

    public void setLastSuccessfulExtractFinished(Date value) {
        _lastSuccessfulExtractFinished = value;
    }

    public void setLastSuccessfulLoadStarted(Date value) {
        _lastSuccessfulLoadStarted = value;
    }

    public void setLastSuccessfulLoadFinished(Date value) {
        _lastSuccessfulLoadFinished = value;
    }

    public void setHighWatermarkOnExtract(Object value) {
        _highWatermarkOnExtract = value;
    }

    public void setHighWatermarkOnLoad(Object value) {
        _highWatermarkOnLoad = value;
    }

    public void setFlow(String value) {
        _flow = value;
    }

    public void setWarning(String value) {
        _warning = value;
    }
}
