/*
 * Downloads images away from the caller and delivers them back through a Handler. The process-wide
 * singleton queues each download on a lazily created static Dispatcher. When a download finishes,
 * a message posted to mHandler runs the callback on the Looper that the handler bound to when this
 * class was first loaded. loadDrawable tracks taskIds so each URL is fetched only once at a time.
 * loadDrawableUnfiltered skips that check and routes its result through the handler's stored url
 * and callback. After shutdown, any load call that reaches getDispatcher throws
 * IllegalStateException.
 */
package com.mx.garralia.app.plurk;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.mx.utils.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * 实现异步加载网络图片
 */
public class AsyncImageDownloader {
    protected static final String LOGTAG = "AsyncImageDownloader";
    private static AsyncImageDownloader _instance = new AsyncImageDownloader();
    
    /**
     * Holds the URLs whose download is queued or running; every read and write holds this list's
     * own lock, because both callers and the download task change it.
     */
    private List<String> taskIds = new LinkedList<String>();
    private ImageHandler mHandler = new ImageHandler();

    //for image-disptcher start
    private static transient Dispatcher dispatcher;

    private boolean shutdown = false;

    private static final int TASK_MAX=10;

    private AsyncImageDownloader() {

    }

    public static AsyncImageDownloader getInstance() {
        return _instance;
    }

    /**
     * 用于实现获取网络图片回调接口
     *
     */
    public interface ImageCallback {
        public void imageLoaded(String url, Drawable drawable);
    }

    /**
     * Null URLs and URLs already pending are ignored. Each accepted call's drawable goes to its own
     * callback.
     */
    public void loadDrawable(final String imageUrl,final ImageCallback imageCallback) {
        if(imageUrl!=null){
            boolean taskExistes = false;
            // The check and the add happen under one lock, so two callers racing with the same URL
            // cannot both queue it.
            synchronized (taskIds) {
                for(String id : taskIds) {
                    if(id.equals(imageUrl)) {
                        taskExistes = true;
                        break;
                    }
                }
                if(!taskExistes) {
                    taskIds.add(imageUrl);
                }
            }
            if(!taskExistes) 
            {
                getDispatcher().invokeLater(new AsyncTask(imageUrl) {
                    @Override
                    void invoke(final String imageUrl) {
                        Bitmap bitmap = BitmapUtils.downloadImage(imageUrl);
                        // downloadImage returns null on a bad URL or an I/O error; a drawable is
                        // still built and delivered, so the callback gets an empty drawable rather
                        // than no call at all.
                        final Drawable drawable = new BitmapDrawable(bitmap);

                        // Hands the drawable to the handler's thread, where this request's callback
                        // is invoked.
                        Message msg = Message.obtain(mHandler, new Runnable() {
                            public void run() {
                                imageCallback.imageLoaded(imageUrl, drawable);
                            }
                        });
                        // send message to parent thread
                        msg.sendToTarget();
                        Log.e(LOGTAG, imageUrl);
                        // The URL is released only after the message is sent, so a request for it
                        // that arrives in between is dropped and gets no callback; a later request
                        // starts a new download.
                        synchronized (taskIds) {
                            for(int i = 0; i <taskIds.size();i++) {
                                if(imageUrl.equals(taskIds.get(i))) {
                                    taskIds.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                });

            }
        }
    }

    public Drawable loadDrawableUnfiltered(final String imageUrl, final ImageCallback imageCallback) {
        Drawable ret = null; 

        // The url and callback are kept on the shared handler and read by handleMessage when this
        // download's message arrives; the method itself returns null at once.
        mHandler.setImageCallBack(imageUrl, imageCallback);

        getDispatcher().invokeLater(new AsyncTask(imageUrl) {
            @Override
            void invoke(String imageUrl) {
                Bitmap bitmap = BitmapUtils.downloadImage(imageUrl);
                Drawable drawable = new BitmapDrawable(bitmap);
                Message msg = mHandler.obtainMessage(0, drawable);
                // send message to parent thread
                msg.sendToTarget();
            }
        });

        return ret;
    }

    /**
     * Messages built with Message.obtain(handler, Runnable), as in loadDrawable, run their
     * Runnable and never reach handleMessage; only loadDrawableUnfiltered's messages arrive here.
     */
    class ImageHandler extends Handler {
        ImageCallback callBack;
        String url;

        public void setImageCallBack(String url, ImageCallback callBack) {
            this.url = url;
            this.callBack = callBack;
        }

        // generate image from received image and callback imageLoaded
        @Override
        public void handleMessage(Message msg) {
            Drawable drawable = (Drawable) msg.obj;
            callBack.imageLoaded(url,drawable);
        }

    }

    /**
     * A Runnable that carries the URL into invoke; it is a nested class here, not
     * android.os.AsyncTask.
     */
    abstract class AsyncTask implements Runnable {
        String imageUrl;
        AsyncTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }
        public void run() {
            invoke(imageUrl);
        }
        abstract void invoke(String imageUrl);
    }

    /**
     * Throws if already shut down; otherwise sets the flag, and from then on getDispatcher throws.
     */
    public void shutdown() {
        // Locking on the class makes the check and the set one step, so a second call reliably
        // sees the flag and throws.
        synchronized (AsyncImageDownloader.class) {
            if (this.shutdown) {
                throw new IllegalStateException("Already shut down");
            }
            this.shutdown = true;
        }
    }

    private Dispatcher getImageTaskDispatcher() {
        if (true == this.shutdown) {
            throw new IllegalStateException("Already shut down");
        }
        if (dispatcher == null) {
            dispatcher = new ImageTaskDispatcher();
        }
        return dispatcher;
    }

    /**
     * Creates the shared dispatcher on first use with TASK_MAX as its second argument; later calls
     * return the same instance.
     */
    private Dispatcher getDispatcher() {
        if (true == this.shutdown) {
            throw new IllegalStateException("Already shut down");
        }
        if (dispatcher == null) {

            dispatcher = new Dispatcher("Weibo4J Async Dispatcher",TASK_MAX);
        }
        return dispatcher;
    }
}
