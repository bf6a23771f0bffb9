/*
 * Turns a task id from MxTaskDefine into a new MxAsyncTaskRequest. Some ids get dedicated task
 * classes and others get anonymous tasks defined inline. An unknown id is logged and createTask
 * returns null.
 */
package com.mx.calsato;

import android.content.Context;
import android.os.Handler;
import android.webkit.CacheManager;

import com.mx.garralia.rss.RssDataStructure;
import com.mx.garralia.rss.RssUpdateTask;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.TaskBuilder;
import com.mx.utils.FileUtils;
import com.mx.utils.Log;

import java.util.ArrayList;

public final class MxTaskBuilder implements TaskBuilder {

    @Override
    public MxAsyncTaskRequest createTask(Context context, Handler h, int taskId) {
        MxAsyncTaskRequest task = null;
        switch (taskId) {
        case MxTaskDefine.SAMPLE_TASK:
            // Logs a countdown from 100 down to 1 once per second, about 100 seconds in total. An
            // interrupt ends it by rethrowing as IllegalStateException.
            task = new MxAsyncTaskRequest(h, taskId) {

                @Override
                protected void doTaskInBackground() {
                    int count = 100;

                    while (count > 0) {
                        try {
                            Log.v(LOG_TAG, "sample task is running; count:" + count--);
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            throw new IllegalStateException(e);
                        }
                    }
                }
                
            };
            break;
            
        case MxTaskDefine.STAT_OPEN_ONLINE:
            task = new MxStatisticTask(context, h, taskId);
            break;
            
        case MxTaskDefine.CHECK_RSS_UPDATE:
            // Channel data is loaded here on the caller's thread before the task exists. The task
            // then carries the RSS_UPDATE id rather than the CHECK_RSS_UPDATE id that was
            // requested.
            ArrayList<RssDataStructure.RssChannelData> channelDataArray = new ArrayList<RssDataStructure.RssChannelData>();
            RssUpdateTask.loadRssChannelData(context, channelDataArray);
            task = new RssUpdateTask(context, h, MxTaskDefine.RSS_UPDATE, channelDataArray);
            break;
        case MxTaskDefine.CLEAN_DATA_ON_EXIT:
            // A final local is needed because the anonymous class below captures it.
            final Context mycontext = context;
            task = new MxAsyncTaskRequest(h, taskId){

                @Override
                protected void doTaskInBackground() {
                    Log.i("task", "clean task is running");
                    // Does the same work as DataCleanTask's CLEAN_WEBKIT_CACHE command.
                    FileUtils.deleteDir(CacheManager.getCacheFileBaseDir());
                    mycontext.deleteDatabase("webviewCache.db");
                }
                
            };
           break;
        default:
            Log.e(LOG_TAG, "Unknown task Id");
        }
        return task;
    }

    private static final String LOG_TAG = "MxTaskBuilder";
}
