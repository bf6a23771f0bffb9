package com.mx.braretro;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

/**
 * Runs tasks on their own worker threads and keeps the last task of each id, finished or not, so
 * that findTask can report it.
 */
public final class MxTaskManager {
    private static MxTaskManager sInstance = null;

    private Context mContext = null;
    private TaskBuilder mBuilder = null;
    private final HashMap<Integer, MxAsyncTaskRequest> mTasks = new HashMap<Integer, MxAsyncTaskRequest>();

    private MxTaskManager() {
    }

    public static synchronized MxTaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new MxTaskManager();
        }
        return sInstance;
    }

    public void setupTaskManager(Context appContext, TaskBuilder builder) {
        mContext = appContext;
        mBuilder = builder;
    }

    /**
     * Returns the task that runs: the given one, or, when it has mIgnoreIfExist set, a live task
     * with the same id that is already running.
     */
    public synchronized MxAsyncTaskRequest executeTask(MxAsyncTaskRequest task) {
        MxAsyncTaskRequest old = mTasks.get(task.getTaskId());
        if (task.mIgnoreIfExist && old != null && old.getStatus() != MxAsyncTaskRequest.STATUS_FINISHED) {
            return old;
        }
        mTasks.put(task.getTaskId(), task);
        task.start();
        return task;
    }

    /**
     * Builds the task with the TaskBuilder; null when it knows no such id.
     */
    public MxAsyncTaskRequest executeTask(Handler h, int taskId) {
        MxAsyncTaskRequest task = mBuilder.createTask(mContext, h, taskId);
        if (task == null)
            return null;
        return executeTask(task);
    }

    public synchronized MxAsyncTaskRequest findTask(int taskId) {
        return mTasks.get(taskId);
    }

    /**
     * Asks the task to cancel and, with mayInterrupt, interrupts its thread. False when no such
     * task is live.
     */
    public synchronized boolean tryCancelTask(int taskId, boolean mayInterrupt) {
        MxAsyncTaskRequest task = mTasks.get(taskId);
        if (task == null)
            return false;
        boolean ret = task.tryCancel();
        if (mayInterrupt)
            task.interrupt();
        return ret;
    }
}
