/*
 * Loads JSON text in the background from a raw resource, an http URL or a local file, and passes
 * the parsed object or array to a JSONHandler looked up by a string key. The key is the resource
 * id as a decimal string, or the URL or path exactly as given. Handlers live in one static map
 * shared by every request. They are added by the handler-taking constructors or the static
 * register methods, so a handler must be registered before the task runs. Every access to the map
 * synchronizes on the map itself.
 */
package com.mx.calsato;

import com.mx.braretro.ClientView;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.json.JSONHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResourceRequest extends MxAsyncTaskRequest {

    protected static final String LOGTAG = "JSONResourceRequest";
    private String mUrl = null;
    MxActivity<? extends ClientView> mActivity = null;
    int mResourceId = 0;
    private String mJsonString = null;

    /**
     * Resource ids and URLs share one key space: resource id 42 is stored under "42", the same key
     * as a URL string "42". A later put with the same key replaces the earlier handler, and
     * entries stay until unregisterJsonHandler removes them.
     */
    private static HashMap<String, JSONHandler> mHandlers = new HashMap<String, JSONHandler>();

    public JSONResourceRequest(MxActivity<?> activity, int resourceId) {
        super(activity.getNotifyHandler(), MxTaskDefine.JSON_RESOURCE_REQUEST);
        mActivity = activity;
        mResourceId = resourceId;
    }

    public JSONResourceRequest(MxActivity<?> activity, int resourceId, JSONHandler handler) {
        super(activity.getNotifyHandler(), MxTaskDefine.JSON_RESOURCE_REQUEST);
        mActivity = activity;
        mResourceId = resourceId;
        synchronized (mHandlers) {
            mHandlers.put(String.valueOf(resourceId), handler);
        }
    }

    public JSONResourceRequest(MxActivity<?> activity, String url) throws MalformedURLException {

        super(activity.getNotifyHandler(), MxTaskDefine.JSON_RESOURCE_REQUEST);
        mUrl = url;
        mIgnoreIfExist = false;
        mActivity = activity;
    }

    public JSONResourceRequest(MxActivity<?> activity, String url, JSONHandler handler) throws MalformedURLException {

        super(activity.getNotifyHandler(), MxTaskDefine.JSON_RESOURCE_REQUEST);
        mUrl = url;
        mIgnoreIfExist = false;
        mActivity = activity;
        synchronized (mHandlers) {
            mHandlers.put(url, handler);
        }
    }

    public static void registerJsonHandler(String url, JSONHandler handler) {
        synchronized (mHandlers) {
            mHandlers.put(url, handler);
        }
    }

    public static void registerJsonHandler(int resourceId, JSONHandler handler) {
        synchronized (mHandlers) {
            mHandlers.put(String.valueOf(resourceId), handler);
        }
    }

    /**
     * Removes by string key only, so a handler registered by resource id is removed by passing
     * String.valueOf(resourceId).
     */
    public static void unregisterJsonHandler(String url) {
        synchronized (mHandlers) {
            mHandlers.remove(url);
        }
    }

    @Override
    protected void doTaskInBackground() {
        try {
            String handlerName;
            if (mUrl == null) {
                InputStream in = mActivity.getResources().openRawResource(mResourceId);
                byte[] b;
                try {
                    // The whole stream goes into one buffer sized by available(), and the stream
                    // is closed in finally even if reading throws.
                    b = new byte[in.available()];
                    in.read(b);
                } finally {
                    in.close();
                }
                // Decoded with the platform default charset. trim() strips surrounding whitespace
                // so the bracket checks below see the first and last real characters.
                mJsonString = new String(b).trim();
                handlerName = String.valueOf(mResourceId);
            } else if (mUrl.toLowerCase().startsWith("http://")) {
                MxHttpClient http = new MxHttpClient();
                mJsonString = http.getBodyString(mUrl);
                handlerName = mUrl;
            } else {
                InputStream in = new FileInputStream(mUrl);
                byte[] b;
                try {
                    b = new byte[in.available()];
                    in.read(b);
                } finally {
                    in.close();
                }
                mJsonString = new String(b).trim();
                handlerName = mUrl;
            }
            JSONHandler handler;
            // The lookup happens after loading, so a handler registered while the download was
            // running is still found.
            synchronized (mHandlers) {
                handler = mHandlers.get(handlerName);
            }
            try {
                // Only text wrapped in {} or [] is parsed. For example "  [1,2]\n" trims to
                // "[1,2]" and becomes a JSONArray, while an empty file or plain text matches
                // neither branch and no handler is called.
                if (mJsonString.startsWith("{") && mJsonString.endsWith("}")) {
                    JSONObject jo = new JSONObject(mJsonString);
                    handler.parse(jo);
                } else if (mJsonString.startsWith("[") && mJsonString.endsWith("]")) {
                    JSONArray ja = new JSONArray(mJsonString);
                    handler.parse(ja);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any exception from loading or parsing is printed and swallowed, so the task always
            // returns normally.
            e.printStackTrace();
        }
    }

}
