package com.solnolix.etl.core.engine;

import java.util.Date;

/**
 * A scenario or task that is running now, as the task recorder keeps it: who runs it, what it
 * runs and how far it got.
 */
public class RunningEtlTask {
    private final String _requestId;
    private final String _owner;
    private final String _name;
    private final Date _started = new Date();
    private final String _type;
    private final String _tenant;
    private final String _language;
    private volatile String _code;
    private volatile long _latency;
    private volatile long _maxLatency;
    private volatile long _minLatency;
    private volatile long _avgLatency;
    private volatile long _recordsProcessed;
    private volatile long _recordsProcessedSinceLastCheck;
    private volatile Date _lastCheck;
    private volatile Date _lastTimeRecordsReceivedDate;
    private volatile String _snapshot;
    private long _batches;

    public RunningEtlTask(String requestId, String owner, String name, String type, String tenant,
                          String language, String code) {
        _requestId = requestId;
        _owner = owner;
        _name = name;
        _type = type;
        _tenant = tenant;
        _language = language;
        _code = code;
    }

    /**
     * Records that records were processed: counts them and updates the latency figures (the time
     * since the previous records arrived, in milliseconds).
     */
    public synchronized void recordsProcessed(long records) {
        Date now = new Date();

        if (_lastTimeRecordsReceivedDate != null) {
            _latency = now.getTime() - _lastTimeRecordsReceivedDate.getTime();
            _maxLatency = Math.max(_maxLatency, _latency);
            _minLatency = _batches == 1 ? _latency : Math.min(_minLatency, _latency);
            _avgLatency = (_avgLatency * (_batches - 1) + _latency) / _batches;
        }

        _batches++;
        _recordsProcessed += records;
        _recordsProcessedSinceLastCheck += records;
        _lastTimeRecordsReceivedDate = now;
    }

    /**
     * Starts a new check period: the count since the last check starts over.
     */
    public synchronized void check() {
        _lastCheck = new Date();
        _recordsProcessedSinceLastCheck = 0;
    }

    public long getAvgLatency() {
        return _avgLatency;
    }

    public String getCode() {
        return _code;
    }

    public String getLanguage() {
        return _language;
    }

    public Date getLastCheck() {
        return _lastCheck;
    }

    public Date getLastTimeRecordsReceivedDate() {
        return _lastTimeRecordsReceivedDate;
    }

    public long getLatency() {
        return _latency;
    }

    public long getMaxLatency() {
        return _maxLatency;
    }

    public long getMinLatency() {
        return _minLatency;
    }

    public String getName() {
        return _name;
    }

    public String getOwner() {
        return _owner;
    }

    public long getRecordsProcessed() {
        return _recordsProcessed;
    }

    public long getRecordsProcessedSinceLastCheck() {
        return _recordsProcessedSinceLastCheck;
    }

    public String getRequestId() {
        return _requestId;
    }

    /**
     * @return the last state the task reported, e.g. the block it is in; null if none.
     */
    public String getSnapshot() {
        return _snapshot;
    }

    public Date getStarted() {
        return _started;
    }

    public String getTenant() {
        return _tenant;
    }

    public String getType() {
        return _type;
    }

    public void setCode(String value) {
        _code = value;
    }

    public void setSnapshot(String value) {
        _snapshot = value;
    }
}
