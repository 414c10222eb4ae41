package com.solnolix.etl.core.engine;

import com.solnolix.util.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a run: 0 or an error code with the exception, warnings, the code that failed,
 * when the run started and ended, and the metrics of its blocks and files.
 */
public class EtlResponse {
    private Exception _exception;
    private int _retCode;
    private String _warnings;
    private String _debugInfo;
    private String _code;
    private int _line = -1;
    private String _fileName;
    private Date _startTime = new Date();
    private Date _endTime;
    private final Map<String, EtlMetrics> _metrics = Collections.synchronizedMap(new LinkedHashMap<String, EtlMetrics>());
    private final Map<String, FileMetrics> _fileMetrics = Collections.synchronizedMap(new LinkedHashMap<String, FileMetrics>());

    /**
     * Adds a line to the debug information.
     */
    public synchronized void addDebugInfo(String value) {
        if (!Utils.isNothing(value))
            _debugInfo = Utils.isNothing(_debugInfo) ? value : _debugInfo + "\n" + value;
    }

    /**
     * Adds a line to the warnings.
     */
    public synchronized void addWarning(String value) {
        if (!Utils.isNothing(value))
            _warnings = Utils.isNothing(_warnings) ? value : _warnings + "\n" + value;
    }

    /**
     * @return the code (SQL, command) that failed, null if none.
     */
    public String getCode() {
        return _code;
    }

    public String getDebugInfo() {
        return _debugInfo;
    }

    public Date getEndTime() {
        return _endTime;
    }

    public Exception getException() {
        return _exception;
    }

    /**
     * @return what the run did to files, by file.
     */
    public Map<String, FileMetrics> getFileMetrics() {
        return _fileMetrics;
    }

    /**
     * @return the last file the run created, null if none.
     */
    public String getFileName() {
        return _fileName;
    }

    /**
     * @return the line (1-based) of the failed code where the error is, -1 if not known.
     */
    public int getLine() {
        return _line;
    }

    /**
     * @return the metrics of the blocks, by block name.
     */
    public Map<String, EtlMetrics> getMetrics() {
        return _metrics;
    }

    /**
     * @return 0 if the run succeeded.
     */
    public int getRetCode() {
        return _retCode;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public String getWarnings() {
        return _warnings;
    }

    public void setCode(String value) {
        _code = value;
    }

    public void setDebugInfo(String value) {
        _debugInfo = value;
    }

    public void setEndTime(Date value) {
        _endTime = value;
    }

    public void setException(Exception value) {
        _exception = value;
    }

    public void setFileName(String value) {
        _fileName = value;
    }

    public void setLine(int value) {
        _line = value;
    }

    public void setRetCode(int value) {
        _retCode = value;
    }

    public void setStartTime(Date value) {
        _startTime = value;
    }

    public void setWarnings(String value) {
        _warnings = value;
    }
}
