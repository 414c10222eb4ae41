/*
 * Keeps the record of one file operation in plain fields, each with a getter and a setter; nothing
 * is checked or derived, so each getter returns what a caller last set, and the fields stay null
 * until set, apart from the two counts.
 */
package com.solnolix.etl.core.engine;

import java.util.Date;

/**
 * What a file operation of a run did to one file: the action (copy, move, rename, delete...),
 * its status, the source and destination, when it ran and what went wrong.
 */
public class FileMetrics {
    private String _name;
    private String _newName;
    private String _action;
    private String _status;
    private String _source;
    private String _destination;
    private Date _started;
    private Date _finished;
    /**
     * The error is kept as text, not as an exception object, while EtlResponse keeps the exception
     * itself.
     */
    private String _exception;
    private String _originalFile;
    private String _reportFile;
    private String _requestId;
    /**
     * Starts at -1 until a caller sets it; as a Long it can also be set to null, so a reader that
     * unboxes it needs a null check.
     */
    private Long _numberOfRecords = -1L;
    /**
     * Starts at 1 unless a caller sets another count; like the record count it is a Long and can
     * be null.
     */
    private Long _numberOfFiles = 1L;
    private String _flow;

    public String getName() {
        return _name;
    }

    public String getNewName() {
        return _newName;
    }

    public String getAction() {
        return _action;
    }

    public String getStatus() {
        return _status;
    }

    public String getSource() {
        return _source;
    }

    public String getDestination() {
        return _destination;
    }

    public Date getStarted() {
        return _started;
    }

    public Date getFinished() {
        return _finished;
    }

    public String getException() {
        return _exception;
    }

    public String getOriginalFile() {
        return _originalFile;
    }

    public String getReportFile() {
        return _reportFile;
    }

    public String getRequestId() {
        return _requestId;
    }

    /**
     * Returns -1 if setNumberOfRecords was never called.
     */
    public Long getNumberOfRecords() {
        return _numberOfRecords;
    }

    public Long getNumberOfFiles() {
        return _numberOfFiles;
    }

    public String getFlow() {
        return _flow;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setNewName(String value) {
        _newName = value;
    }

    public void setAction(String value) {
        _action = value;
    }

    public void setStatus(String value) {
        _status = value;
    }

    public void setSource(String value) {
        _source = value;
    }

    public void setDestination(String value) {
        _destination = value;
    }

    public void setStarted(Date value) {
        _started = value;
    }

    public void setFinished(Date value) {
        _finished = value;
    }

    public void setException(String value) {
        _exception = value;
    }

    public void setOriginalFile(String value) {
        _originalFile = value;
    }

    public void setReportFile(String value) {
        _reportFile = value;
    }

    public void setRequestId(String value) {
        _requestId = value;
    }

    /**
     * Passing null here makes getNumberOfRecords return null rather than the -1 default.
     */
    public void setNumberOfRecords(Long value) {
        _numberOfRecords = value;
    }

    public void setNumberOfFiles(Long value) {
        _numberOfFiles = value;
    }

    public void setFlow(String value) {
        _flow = value;
    }
}
