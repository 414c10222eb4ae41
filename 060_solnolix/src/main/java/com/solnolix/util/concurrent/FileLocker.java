package com.solnolix.util.concurrent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs a call while holding a lock on a lock file, so that processes sharing a file (e.g. several
 * server nodes) do not read it while another writes it.
 *
 * @param <T> what the call returns
 */
public class FileLocker<T> {
    /**
     * In-process locks by lock file: the operating system lock is held per process, so threads of
     * this process take turns here first.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    /**
     * @return the name of the lock file used for the file.
     */
    public static String getDefaultLockFileName(final String fileName) {
        return fileName + ".lock";
    }

    /**
     * Runs the call under the lock.
     *
     * @param callable     the call
     * @param lockFileName the lock file; null runs the call without a lock
     * @param retries      how many more times to try when the lock is held by someone else
     * @param sleep        pause between tries in milliseconds
     * @param exclusive    true for a writer (exclusive lock), false for a reader (shared lock)
     * @return what the call returned.
     * @throws Exception what the call threw, or an exception with
     *                   {@link ConcurrentResource#ERROR_AQUIRING_LOCK} when the lock is not had.
     */
    public T execute(final Callable<T> callable, final String lockFileName, final int retries,
                     final int sleep, final boolean exclusive) throws Exception {
        if (lockFileName == null)
            return callable.call();

        final File file = new File(lockFileName).getAbsoluteFile();

        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();

        final ReentrantLock local = LOCKS.computeIfAbsent(file.getPath(), k -> new ReentrantLock());

        for (int attempt = 0; ; attempt++) {
            if (local.tryLock()) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel channel = raf.getChannel()) {
                    FileLock lock = null;

                    try {
                        lock = channel.tryLock(0L, Long.MAX_VALUE, !exclusive);
                    } catch (OverlappingFileLockException ex) {
                        lock = null;
                    }

                    if (lock != null) {
                        try {
                            return callable.call();
                        } finally {
                            lock.release();
                        }
                    }
                } finally {
                    local.unlock();
                }
            }

            if (attempt >= retries)
                throw new Exception(ConcurrentResource.ERROR_AQUIRING_LOCK.getValue());

            Thread.sleep(Math.max(sleep, 0));
        }
    }
}
