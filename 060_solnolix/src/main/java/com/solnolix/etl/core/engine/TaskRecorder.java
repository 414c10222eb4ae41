package com.solnolix.etl.core.engine;

import com.solnolix.config.SystemConfig;
import com.solnolix.config.ThreadContext;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps what runs now: each ETL request (type "etl") and the tasks it started (type "task"),
 * until the request ends. A request is bound to the threads that work for it, so a task needs
 * only call recordStartTask.
 */
public final class TaskRecorder {
    public static final String ETL_TYPE = "etl";
    public static final String TASK_TYPE = "task";

    private static final TaskRecorder _instance = new TaskRecorder();

    private final Map<String, List<RunningEtlTask>> _running = new ConcurrentHashMap<String, List<RunningEtlTask>>();
    private final ThreadLocal<RunningEtlTask> _current = new ThreadLocal<RunningEtlTask>();

    private TaskRecorder() {
    }

    public static TaskRecorder instance() {
        return _instance;
    }

    /**
     * Binds the thread to a running request (null unbinds it).
     */
    public void bind(RunningEtlTask request) {
        if (request == null)
            _current.remove();
        else
            _current.set(request);
    }

    /**
     * Forgets the request and every task it started; unbinds the thread.
     */
    public void endRequest(RunningEtlTask request) {
        if (request != null)
            _running.remove(request.getRequestId());

        _current.remove();
    }

    /**
     * @return the request the thread works for, null if none.
     */
    public RunningEtlTask getCurrent() {
        return _current.get();
    }

    /**
     * @param id   request id, null for every request
     * @param type "etl", "task", or null/empty for both
     */
    public List<RunningEtlTask> getRunningTasks(String id, String type) {
        List<RunningEtlTask> ret = new ArrayList<RunningEtlTask>();

        for (Map.Entry<String, List<RunningEtlTask>> entry : _running.entrySet()) {
            if (id != null && !id.equals(entry.getKey()))
                continue;

            for (RunningEtlTask task : entry.getValue())
                if (Utils.isNothing(type) || type.equalsIgnoreCase(task.getType()))
                    ret.add(task);
        }

        return ret;
    }

    /**
     * @param tenant null for every tenant, "" for the tenant of the calling thread's context
     * @param type   "etl", "task", or null/empty for both
     */
    public List<RunningEtlTask> getRunningTasksForAccount(String tenant, String type) {
        String theTenant = tenant;

        if (theTenant != null && theTenant.isEmpty()) {
            ThreadContext context = SystemConfig.instance().getThreadContext();

            theTenant = context != null ? context.getTenant() : null;
        }

        List<RunningEtlTask> ret = new ArrayList<RunningEtlTask>();

        for (RunningEtlTask task : getRunningTasks(null, type))
            if (tenant == null || Utils.equals(theTenant, task.getTenant()))
                ret.add(task);

        return ret;
    }

    /**
     * @return number of running tasks, see getRunningTasksForAccount.
     */
    public int getTaskCount(String tenant, String type) {
        return getRunningTasksForAccount(tenant, type).size();
    }

    /**
     * Records that a task started running the code, within the request the thread works for (a
     * task run outside a request is not kept).
     *
     * @return the running task
     */
    public RunningEtlTask recordStartTask(Task task, String code) {
        RunningEtlTask request = _current.get();

        String owner = task.getOwner() != null ? task.getOwner().getName() : null;

        // outside a request nothing would ever forget the task, so it is not kept
        if (request == null)
            return new RunningEtlTask(Utils.getUUID(), owner, task.getName(), TASK_TYPE, null,
                    task.getClassName(), code);

        List<RunningEtlTask> tasks = _running.computeIfAbsent(request.getRequestId(),
                k -> new CopyOnWriteArrayList<RunningEtlTask>());

        for (RunningEtlTask running : tasks) {
            if (TASK_TYPE.equals(running.getType()) && Utils.equals(running.getName(), task.getName())
                    && Utils.equals(running.getOwner(), owner)) {
                running.setCode(code);

                return running;
            }
        }

        RunningEtlTask running = new RunningEtlTask(request.getRequestId(), owner, task.getName(), TASK_TYPE,
                request.getTenant(), task.getClassName(), code);

        tasks.add(running);

        return running;
    }

    /**
     * Records that a request started and binds the thread to it.
     *
     * @return the running request
     */
    public RunningEtlTask startRequest(String requestId, String owner, String name, String tenant, String code) {
        RunningEtlTask request = new RunningEtlTask(Utils.isNothing(requestId) ? Utils.getUUID() : requestId,
                owner, name, ETL_TYPE, tenant, "xml", code);

        _running.computeIfAbsent(request.getRequestId(), k -> new CopyOnWriteArrayList<RunningEtlTask>()).add(request);

        _current.set(request);

        return request;
    }
}
