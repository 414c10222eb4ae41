package com.solnolix.util.log;

/**
 * The logging category of the ETL engine: pass EtlLogger.class as the owner to
 * {@link Logger#log(int, Object, String, Throwable)} so that engine messages go to one logger.
 */
public final class EtlLogger {
    private EtlLogger() {
    }
}
