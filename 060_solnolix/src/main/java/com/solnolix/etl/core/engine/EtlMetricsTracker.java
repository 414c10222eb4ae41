package com.solnolix.etl.core.engine;

import com.solnolix.util.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the metrics of the blocks of one scenario run, by block name.
 */
public class EtlMetricsTracker {
    private final Map<String, EtlMetrics> _metrics = Collections.synchronizedMap(new LinkedHashMap<String, EtlMetrics>());
    private final Map<String, FileMetrics> _fileMetrics = Collections.synchronizedMap(new LinkedHashMap<String, FileMetrics>());
    private final String _flow;

    /**
     * @param flow id of the flow the run belongs to, written into every metrics entry
     */
    public EtlMetricsTracker(String flow) {
        _flow = flow;
    }

    /**
     * Adds what a file operation did; the key is the file name, numbered when it repeats.
     */
    public void addFileMetrics(FileMetrics metrics) {
        synchronized (_fileMetrics) {
            String key = metrics.getName();

            for (int index = 2; _fileMetrics.containsKey(key); index++)
                key = metrics.getName() + "#" + index;

            if (metrics.getFlow() == null)
                metrics.setFlow(_flow);

            _fileMetrics.put(key, metrics);
        }
    }

    /**
     * Records the end of an extract: the records read and, on failure, the exception.
     */
    public void extractFinished(String name, long records, Throwable ex) {
        EtlMetrics metrics = get(name);

        metrics.setExtractFinished(new Date());
        metrics.setNumberOfExtractedRecords(records);

        if (ex != null)
            metrics.setExceptionDuringExtract(Utils.isNothing(ex.getMessage()) ? ex.toString() : ex.getMessage());
        else {
            metrics.setLastSuccessfulExtractStarted(metrics.getExtractStarted());
            metrics.setLastSuccessfulExtractFinished(metrics.getExtractFinished());
        }
    }

    public void extractStarted(String name) {
        get(name).setExtractStarted(new Date());
    }

    /**
     * @return the metrics of the block, made when missing.
     */
    public EtlMetrics get(String name) {
        synchronized (_metrics) {
            EtlMetrics metrics = _metrics.get(name);

            if (metrics == null) {
                metrics = new EtlMetrics();
                metrics.setName(name);
                metrics.setFlow(_flow);

                _metrics.put(name, metrics);
            }

            return metrics;
        }
    }

    /**
     * @return what file operations did, by file (live).
     */
    public Map<String, FileMetrics> getFileMetrics() {
        return _fileMetrics;
    }

    /**
     * @return the metrics by block name (live).
     */
    public Map<String, EtlMetrics> getMetrics() {
        return _metrics;
    }

    /**
     * Records the end of a load: the records written and, on failure, the exception.
     */
    public void loadFinished(String name, long records, Throwable ex) {
        EtlMetrics metrics = get(name);

        metrics.setLoadFinished(new Date());
        metrics.setNumberOfLoadedRecords(records);

        if (ex != null)
            metrics.setExceptionDuringLoad(Utils.isNothing(ex.getMessage()) ? ex.toString() : ex.getMessage());
        else {
            metrics.setLastSuccessfulLoadStarted(metrics.getLoadStarted());
            metrics.setLastSuccessfulLoadFinished(metrics.getLoadFinished());
        }
    }

    public void loadStarted(String name) {
        get(name).setLoadStarted(new Date());
    }

    /**
     * Sets the number of records a task reports as extracted for the block.
     */
    public void setCurrentNumberOfExtractedRecords(String name, long records) {
        get(name).setNumberOfExtractedRecords(records);
    }

    /**
     * Sets the number of records a task reports as loaded for the block.
     */
    public void setCurrentNumberOfLoadedRecords(String name, long records) {
        get(name).setNumberOfLoadedRecords(records);
    }
}
