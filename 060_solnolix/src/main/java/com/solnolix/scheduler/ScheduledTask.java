/*
 * Contract for a schedulable task, exposing only the id it is scheduled under.
 */
package com.solnolix.scheduler;

public interface ScheduledTask {
    String getScheduleId();
}
