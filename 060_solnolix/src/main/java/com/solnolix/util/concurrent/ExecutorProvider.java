package com.solnolix.util.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * Hands out named thread pools, so that jobs that run many calls at once share and bound their
 * threads.
 */
public interface ExecutorProvider {
    /**
     * @param name       name of the pool; the same name gives the same pool
     * @param maxThreads most threads the pool runs at once
     * @return the pool.
     */
    ExecutorService getExecutorService(String name, int maxThreads);
}
