package com.mx.braretro;

import android.content.Context;
import android.os.Handler;

/**
 * Builds the task for an id given to MxTaskManager.executeTask(Handler, int); null for an unknown
 * id.
 */
public interface TaskBuilder {
    MxAsyncTaskRequest createTask(Context context, Handler h, int taskId);
}
