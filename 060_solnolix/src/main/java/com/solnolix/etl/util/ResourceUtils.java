package com.solnolix.etl.util;

import com.solnolix.config.SystemConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports on the resources of the running program (memory, threads, load) as JSON text.
 */
public final class ResourceUtils {
    private static final ResourceUtils INSTANCE = new ResourceUtils();

    private final ObjectMapper _mapper = new ObjectMapper();

    private ResourceUtils() {
    }

    public static ResourceUtils instance() {
        return INSTANCE;
    }

    /**
     * @return JSON: free, total, max and used memory (bytes), live and peak threads, the system
     * load average and the uptime (ms).
     */
    public String getMetrics() {
        final Runtime runtime = Runtime.getRuntime();
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        final Map<String, Object> metrics = new LinkedHashMap<String, Object>();

        metrics.put("freeMemory", runtime.freeMemory());
        metrics.put("totalMemory", runtime.totalMemory());
        metrics.put("maxMemory", runtime.maxMemory());
        metrics.put("usedMemory", runtime.totalMemory() - runtime.freeMemory());
        metrics.put("threads", ManagementFactory.getThreadMXBean().getThreadCount());
        metrics.put("peakThreads", ManagementFactory.getThreadMXBean().getPeakThreadCount());
        metrics.put("systemLoadAverage", os.getSystemLoadAverage());
        metrics.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());

        return toJson(metrics);
    }

    /**
     * @return JSON: the application name and version, the Java and OS versions, the number of
     * processors and the start time.
     */
    public String getInfo() {
        final RuntimeMXBean jvm = ManagementFactory.getRuntimeMXBean();
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        final Map<String, Object> info = new LinkedHashMap<String, Object>();

        info.put("name", SystemConfig.instance().getAppName());
        info.put("version", SystemConfig.instance().getVersion());
        info.put("java", System.getProperty("java.version"));
        info.put("vm", jvm.getVmName() + " " + jvm.getVmVersion());
        info.put("os", os.getName() + " " + os.getVersion() + " " + os.getArch());
        info.put("processors", os.getAvailableProcessors());
        info.put("started", new Date(jvm.getStartTime()).toString());

        return toJson(info);
    }

    /**
     * Runs the garbage collector.
     *
     * @return JSON: free memory (bytes) before and after.
     */
    public String gcAndGetBeforeAndAfterFreeMem() {
        final Runtime runtime = Runtime.getRuntime();
        final Map<String, Object> mem = new LinkedHashMap<String, Object>();

        mem.put("before", runtime.freeMemory());

        System.gc();

        mem.put("after", runtime.freeMemory());

        return toJson(mem);
    }

    private String toJson(final Map<String, Object> values) {
        try {
            return _mapper.writeValueAsString(values);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
