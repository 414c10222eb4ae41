/*
 * Lazily created single facade that forwards every SchedulerProvider call to a provider obtained
 * from ObjectFactory. The provider is resolved by initProvider, which the private constructor
 * runs; if lookup fails, NopSchedulerProvider is used instead. Separately, the manager keeps a
 * catalogue of ScheduledTaskProviders keyed by title. registerTaskProvider adds to that catalogue
 * and getTaskProviders reads it back sorted by title. The catalogue and the forwarding methods
 * share no state.
 */
package com.solnolix.scheduler;

import com.solnolix.scheduler.resource.SchedulerResource;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SchedulerManager
                            implements
                            SchedulerProvider {

    /**
     * volatile lets the double-checked locking in instance() publish a fully constructed manager
     * to other threads.
     */
    private static volatile SchedulerManager _instance = null;

    /**
     * Maps title to a pair of delegate class name and menu icon path. A ConcurrentHashMap lets
     * getTaskProviders iterate while registerTaskProvider writes.
     */
    private Map<String, TypedKeyValue<String, String>>    _taskProviders = new ConcurrentHashMap<String, TypedKeyValue<String, String>>();
    private SchedulerProvider                             _schedulerProvider;

    /**
     * Checks once without the lock and again inside it, so only one manager is created even when
     * threads race on the first call.
     */
    public static SchedulerManager instance() {
        if (_instance == null) {
            synchronized (SchedulerManager.class) {
                if (_instance == null) {
                    _instance = new SchedulerManager();
                }
            }
        }

        return _instance;
    }

    private SchedulerManager() {
        initProvider();
    }

    @Override
    public void activateTask(final String schedulerId) throws Exception {
        _schedulerProvider.activateTask(schedulerId);
    }

    @Override
    public ScheduledTask executeTask(final ScheduledTask scheduledTask) throws Exception {
        return _schedulerProvider.executeTask(scheduledTask);
    }

    /**
     * Copies each entry into a new list and sorts it by title with String.compareTo, which is
     * case-sensitive, so "backup" and "Archive" come out as "Archive", "backup". Returns null, not
     * an empty list, when nothing is registered.
     */
    public List<TypedKeyValue<String, TypedKeyValue<String, String>>> getTaskProviders() {
        if (_taskProviders == null || _taskProviders.isEmpty()) {
            return null;
        }

        List<TypedKeyValue<String, TypedKeyValue<String, String>>> retList = new ArrayList<TypedKeyValue<String, TypedKeyValue<String, String>>>();

        Set<Entry<String, TypedKeyValue<String, String>>> entries = _taskProviders.entrySet();

        for (Entry<String, TypedKeyValue<String, String>> entry : entries) {
            retList.add(new TypedKeyValue<String, TypedKeyValue<String, String>>(entry.getKey(), entry.getValue()));
        }

        Collections.sort(retList, new Comparator<TypedKeyValue<String, TypedKeyValue<String, String>>>() {
            @Override
            public int compare(final TypedKeyValue<String, TypedKeyValue<String, String>> item,
                           final TypedKeyValue<String, TypedKeyValue<String, String>> anotherItem) {
                return item.getKey().compareTo(anotherItem.getKey());
            }
        });

        return retList;
    }

    public void initProvider() {
        try {
            // Looks up the implementation under the SchedulerProvider interface name, passing
            // NopSchedulerProvider's class name as the second argument.
            _schedulerProvider = (SchedulerProvider) ObjectFactory.instance().get(SchedulerProvider.class.getName(), NopSchedulerProvider.class.getName(), false);
        } catch (RuntimeException ex) {
            // Only a RuntimeException lands here; the no-op provider keeps the forwarding methods
            // from reaching a null field.
            _schedulerProvider = new NopSchedulerProvider();

            Logger.log(3, getClass(), SchedulerResource.CANNOT_INIT_NO_PROVIDER.getValue());
        }
    }

    @Override
    public boolean isActive() {
        return _schedulerProvider.isActive();
    }

    @Override
    public void pauseTask(final String schedulerId) throws Exception {
        _schedulerProvider.pauseTask(schedulerId);
    }

    @Override
    public ScheduledTask registerTask(final ScheduledTask scheduledTask) throws Exception {
        return _schedulerProvider.registerTask(scheduledTask);
    }

    /**
     * Synchronized so the containsKey check and the put act as one step. The first provider
     * registered under a title wins, and later ones with that title are ignored silently. A title
     * rejected by Utils.isNothing is ignored as well.
     */
    public synchronized void registerTaskProvider(final ScheduledTaskProvider taskProvider) {
        if (Utils.isNothing(taskProvider.getScheduleTaskTitle()) || _taskProviders.containsKey(taskProvider.getScheduleTaskTitle())) {
            return;
        }

        // When no delegate class name is given, the provider's own runtime class name is stored in
        // its place, paired with the icon path.
        _taskProviders.put(taskProvider.getScheduleTaskTitle(),
                           new TypedKeyValue<String, String>(Utils.isNothing(taskProvider.getScheduledTaskProviderDelegateClassName())
                                                                                           ? taskProvider.getClass().getName()
                                                                                           : taskProvider.getScheduledTaskProviderDelegateClassName(),
                                                             taskProvider.getMenuIconPath()));
    }

    @Override
    public void start() {
        _schedulerProvider.start();
    }

    @Override
    public void stop() {
        _schedulerProvider.stop();
    }

    @Override
    public void unregisterTask(final String schedulerId) throws Exception {
        _schedulerProvider.unregisterTask(schedulerId);
    }
}
