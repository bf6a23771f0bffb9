/*
 * Runs a background cleanup chosen by the command id given at construction. For CLEAN_WEBKIT_CACHE
 * it deletes the WebView cache directory and the "webviewCache.db" database, and any other command
 * id does nothing.
 */
package com.mx.calsato;

import android.content.Context;
import android.os.Handler;
import android.webkit.CacheManager;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.utils.FileUtils;

public class DataCleanTask extends MxAsyncTaskRequest {

    public static final int CLEAN_WEBKIT_CACHE = 0x01;
    
    public DataCleanTask(Context con, Handler handler, int taskId, int commandId) {
        super(handler, taskId);
        mCommandId = commandId;
        mContext = con;
    }

    @Override
    protected void doTaskInBackground() {
        
        switch (mCommandId) {
        case CLEAN_WEBKIT_CACHE:
            FileUtils.deleteDir(CacheManager.getCacheFileBaseDir());
            mContext.deleteDatabase("webviewCache.db");
            break;
        }
        
    }
    
    /**
     * Set by the caller and compared only against CLEAN_WEBKIT_CACHE. An unmatched value falls
     * through the switch and the task ends without work.
     */
    private int mCommandId;
    private Context mContext = null;
    
}
