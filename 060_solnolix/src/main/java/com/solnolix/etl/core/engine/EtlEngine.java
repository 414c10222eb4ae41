package com.solnolix.etl.core.engine;

import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

/**
 * Entry to the ETL engine: hands out the process that runs requests.
 */
public final class EtlEngine {
    private static volatile EtlEngine _instance;

    private volatile boolean _initialized;

    private EtlEngine() {
        Logger.log(1, EtlLogger.class, "ETL engine started");

        _initialized = true;
    }

    public static EtlEngine instance() {
        if (_instance == null) {
            synchronized (EtlEngine.class) {
                if (_instance == null)
                    _instance = new EtlEngine();
            }
        }

        return _instance;
    }

    /**
     * @return a process to run one request (a process keeps no state between requests).
     */
    public EtlProcess getEtlProcess() {
        return new EtlProcess();
    }

    /**
     * @return true once the engine is ready to run requests.
     */
    public boolean isInitialized() {
        return _initialized;
    }
}
