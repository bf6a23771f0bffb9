/*
 * Downloads quick-dial icons in the background and stores each one as bytes in the "icon" column
 * of the quickdial row with the matching id. After each stored icon it sends RECEIVE_IMAGE to the
 * handler, with arg1 holding the percentage of entries processed so far. QuickDialData pairs a row
 * id with the URL to fetch.
 */
package com.mx.calsato;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import com.mx.garralia.BrowserDatabase;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.utils.AppUtils;
import com.mx.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class QuickDialTask extends MxAsyncTaskRequest{
    
    public static final int RECEIVE_IMAGE           = 0x1;

    Handler mHandler = null;
    
    private ArrayList<QuickDialData> mIconUrl = new ArrayList<QuickDialData>();
    
    public QuickDialTask(Handler handler, int taskId, ArrayList<QuickDialData> iconUrl) {
        super(handler, taskId);
        
        mHandler = handler;
        if (mIconUrl.size() > 0) {
            mIconUrl.clear();
        }
        // The caller's list itself is kept, not copied, and its size is read once when the run
        // starts, so the list should not change while the task runs.
        mIconUrl = iconUrl;
        
    }

    @Override
    protected void doTaskInBackground() {
        int size = mIconUrl.size();
        if (size > 0) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
            for (int i = 0; i < size; i++) {
                long id = mIconUrl.get(i).id;
                String iconUrl = mIconUrl.get(i).iconUrl;
                try {
                    BitmapDrawable bd = (BitmapDrawable) AppUtils.loadDrawable(iconUrl);
                    // A null drawable skips the row and sends no message, so the reported progress
                    // can jump from one value to a higher one.
                    if (bd != null) {
                        byte[] b = Utils.bitmap2byte(bd.getBitmap());
                        ContentValues cv = new ContentValues();
                        cv.put("icon", b);
                        db.update("quickdial",
                                cv, "_id = '" + id + "'", null);
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = RECEIVE_IMAGE;
                            // Progress is based on the position in the list. With 4 entries, index
                            // 1 reports (1+1)*100/4 = 50, and a successful last entry always
                            // reports 100.
                            msg.arg1 = (i + 1) * 100 / size;
                            mHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static class QuickDialData {
        
        public QuickDialData(long id, String url) {
            this.id = id;
            iconUrl = url;
        }
        
        public long id;
        
        public String iconUrl ;
    }

}
