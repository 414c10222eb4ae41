/*
 * Operations a scheduler backend offers: lifecycle control (start, stop, isActive), plus
 * registering and running tasks and pausing, activating or unregistering them by schedule id.
 */
package com.solnolix.scheduler;

public interface SchedulerProvider {
    void activateTask(final String schedulerId) throws Exception;

    ScheduledTask executeTask(final ScheduledTask scheduledTask) throws Exception;

    boolean isActive();

    void pauseTask(final String schedulerId) throws Exception;

    ScheduledTask registerTask(final ScheduledTask scheduledTask) throws Exception;

    void start();

    void stop();

    void unregisterTask(final String schedulerId) throws Exception;
}
