/*
 * Source of schedulable work whose title, icon path and delegate class name SchedulerManager
 * records.
 */
package com.solnolix.scheduler;

public interface ScheduledTaskProvider {
  void scheduleTask(final Object data);

  boolean isScheduleEnabled();

  String getMenuIconPath();

  String getScheduleTaskTitle();

  String getScheduledTaskProviderDelegateClassName();
}
