/*
 * Scheduler message keys, each carrying default English text. getValue asks SystemConfig for the
 * configured text of the constant, while toString returns the built-in default, so the two can
 * differ.
 */
package com.solnolix.scheduler.resource;

import com.solnolix.config.SystemConfig;

public enum SchedulerResource {
    NOTHING_TO_SCHEDULE("Nothing to schedule."),
    VALIDATION_FAILDER("Please enter all required parameters and try again."),
    SCHEDULING_TASK_MSG("Scheduling task..."),
    TASK_SCHEDULED_MSG("Task scheduled successfully."),
    /**
     * %1, %2 and %3 are numbered placeholders for the task, its start time and its end time,
     * filled in by callers.
     */
    TASK_FINISHED_MSG("Task \"%1\" executed successfully. Start time %2, end time %3."),
    TASK_FINISHED_ERROR_MSG("Task \"%1\" failed. Start time %2, end time %3."),
    TASK_STARTED_MSG("Task \"%1\" started. Start time %2"),
    ERROR_SCHEDULING_TASK_MSG("Error scheduling task."),
    ERROR_STARTING_SCHEDULER("Error staring scheduler. Scheduler is disabled."),
    ERROR_STOPING_SCHEDULER("Error staring scheduler. Scheduler is still enabled."),
    ERROR_LOGING_TASK_EXECUTION_MSG("Error loging task \"%1\" execution."),
    EXCEPTION_MSG("Exception occured during executiion of the task \"%1\":"),
    ERROR_NOTIFYING_MSG("Error sending notification."),
    CANNOT_INIT_NO_PROVIDER("Cannot initialize scheduler manager. The scheduler provider not found.");

    private String _value = null;

    private SchedulerResource(final String value) {
        _value = value;
    }

    public String getValue() {
        // Passes the constant itself to SystemConfig, so the lookup is keyed by the constant, not
        // by the default text.
        return SystemConfig.instance().getObjectProperty(this);
    }

    @Override
    public String toString() {
        return _value;
    }
}
