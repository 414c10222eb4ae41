/*
 * Fallback SchedulerProvider that does nothing: lifecycle and task calls are empty, isActive
 * reports false, executeTask yields null and registerTask hands back the task it was given.
 */
package com.solnolix.scheduler;

public class NopSchedulerProvider implements SchedulerProvider {
    @Override
    public void activateTask(final String schedulerId) throws Exception {
    }

    @Override
    public ScheduledTask executeTask(final ScheduledTask scheduledTask) throws Exception {
        // Callers get null here, not the task passed in, so they must cope with a missing result.
        return null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void pauseTask(final String schedulerId) throws Exception {
    }

    @Override
    public ScheduledTask registerTask(final ScheduledTask scheduledTask) throws Exception {
        return scheduledTask;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void unregisterTask(final String schedulerId) throws Exception {
    }
}
