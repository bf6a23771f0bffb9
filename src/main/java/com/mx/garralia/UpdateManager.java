/*
 * Fetches a remote XML document from CONFIG_URL on background tasks and applies its sections to
 * local state. Resource entries are downloaded into local files when newer or missing,
 * configuration entries are written into browser preferences, and the browser-update task also
 * checks version and notification sections. The single instance keeps the first context it was
 * given and a map from resource names to local file paths, built once at construction. Both tasks
 * store the downloaded text in the shared mUpdateContent and pass it to parserMessage. Their
 * handlers react to start tags and hand each section to handleResource or handleConfig.
 */
package com.mx.garralia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.calsato.MxHttpClient;
import com.mx.utils.AppUtils;
import com.mx.utils.FileUtils;
import com.mx.utils.Log;
import com.mx.veldavex.XmlHandlerBase;
import com.mx.veldavex.XmlParser;
import com.mx.calsato.MxTaskDefine;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateManager {

    /**
     * Section tag names that both the browser-update handler and UpdateConfigurationHandler
     * dispatch on.
     */
    public final static String TAG_RESOURCE = "resource";
    public final static String TAG_CONFIG = "configuration";

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static UpdateManager updateManager = null;
    private Context mContext;
    private String mUpdateContent = null;
    /**
     * Resource name to local file path; handleResource downloads only entries whose name is a key
     * here.
     */
    private HashMap<String, String> mPropertyMap = new HashMap<String, String>();
    private static final String LOGTAG = "UpdateManager";
    /**
     * Root tag name given to every XmlHandlerBase built here.
     */
    private final String tagName = "update";
    /**
     * Result posted by the browser-update task when the remote version is not above VERSION_CODE.
     */
    public static final String NONEWVERSION = "no new version";
    /**
     * A configuration entry with this option is written only when the preference has no value yet;
     * an entry with any other option, including none, always overwrites.
     */
    public final static String CONFIG_OPTION_WRITE_IF_NO_SET = "write-if-no-set";
    public final static String CONFIG_OPTION_OVERRIDE = "override";

    private UpdateManager(Context context) {
        mContext = context;
        init();
    }

    public static UpdateManager getInstance(Context context) {
        if (updateManager == null) {
            updateManager = new UpdateManager(context);
        }
        return updateManager;
    }

    /**
     * Fills mPropertyMap for seven resource names, each mapped to the file name
     * MxBrowserProperties gives for it.
     */
    private void init() {
        String[] list = { "navigation", "quickdial", "rsshelp", "rss",
                "skin", "topsites", "applist" };
        for (int i = 0; i < list.length; i++) {
            mPropertyMap.put(list[i], MxBrowserProperties.getInstance().getResourceFileName(list[i]));
        }
    }

    /**
     * Background task that checks for a newer browser. It reports through putExecuteResult with
     * either a String[] of {update url, message body} or NONEWVERSION, and sends message 100 with
     * the body for each new notification; resource and configuration sections are applied along
     * the way.
     */
    class UpdateBrowser extends MxAsyncTaskRequest {

        private int taskId;

        public UpdateBrowser(Handler handler, int taskId) {
            super(handler, taskId);
            this.taskId = taskId;
        }

        @Override
        protected void doTaskInBackground() {
            try {
                MxHttpClient httpClient = new MxHttpClient();
                // Writes the shared mUpdateContent field, which UpdateConfiguration also writes.
                mUpdateContent = httpClient.getBodyString(MxBrowserProperties.CONFIG_URL);
                Log.e(LOGTAG, "content=" + mUpdateContent + ",url=" + MxBrowserProperties.CONFIG_URL);
            } catch (ClientProtocolException e) {
                Log.w(LOGTAG, e);
                // On any fetch failure the task returns without posting a result.
                return;
            } catch (IOException e) {
                Log.w(LOGTAG, e);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (mUpdateContent != null) {
                // The anonymous handler's fields persist across all tags within this one parse, so
                // values read in one section stay set for later ones.
                parserMessage(mUpdateContent, new XmlHandlerBase(tagName) {
                    String content = null;
                    String name;
                    String url;
                    String updateurl = null;
                    String version;

                    @Override
                    public void doParse(XmlPullParser xmlpull, int eventCode) {
                        if (eventCode == XmlPullParser.START_TAG) {
                            String tag = xmlpull.getName();
                            // Among the version section's element children, name "message"
                            // supplies the release-message url and name "browser" supplies the
                            // update url and version; a later child with the same name overwrites
                            // an earlier one.
                            if (tag.equals("version")) {
                                Document doc = buildDocument(xmlpull);
                                Element root = doc.getDocumentElement();
                                NodeList nl = root.getChildNodes();
                                for (int i = 0; i < nl.getLength(); i++) {
                                    Node node = nl.item(i);
                                    Log.e(LOGTAG, "node=" + node.getNodeType());
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element item = (Element) node;
                                        name = item.getAttribute("name");
                                        if (name.equals("message")) {
                                            url = item.getAttribute("url");
                                        }
                                        if (name.equals("browser")) {
                                            updateurl = item.getAttribute("url");
                                            version = item.getAttribute("version");
                                        }
                                    }
                                }
                                // A newer browser version is offered: fetch its release message
                                Log.e(LOGTAG, "version=" + version + ",localVersion=" + MxBrowserProperties.REVISION);
                                // The remote version string is converted by AppUtils.getNewVersion
                                // and compared as an int with the local VERSION_CODE.
                                if (AppUtils.getNewVersion(version) > MxBrowserProperties.VERSION_CODE) {
                                    try {
                                        MxHttpClient httpClient = new MxHttpClient();
                                        content = httpClient.getBodyString(url);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A result is posted only when both the update url and the
                                    // message body were obtained; if either is missing, nothing is
                                    // posted for this section.
                                    if (updateurl != null && content != null) {
                                        String[] result = new String[] { updateurl, content };
                                        UpdateBrowser.this.putExecuteResult(result);
                                    }
                                } else {
                                    UpdateBrowser.this.putExecuteResult(NONEWVERSION);
                                }
                            } else if (tag.equals("notification")) {
                                // For each notification child whose version AppUtils.isNewVersion
                                // reports as new under the "notification" key, a child named
                                // "message" has its url fetched and its body sent as message 100;
                                // a failed fetch skips to the next child.
                                Document doc = buildDocument(xmlpull);
                                Element element = doc.getDocumentElement();
                                NodeList nl = element.getChildNodes();
                                for (int i = 0; i < nl.getLength(); i++) {
                                    Node node = nl.item(i);
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element e = (Element) node;
                                        String newVersion = e.getAttribute("version");
                                        if (AppUtils.isNewVersion(mContext, "notification", newVersion)) {
                                            if (e.getAttribute("name").equals("message")) {
                                                try {
                                                    MxHttpClient httpClient = new MxHttpClient();
                                                    content = httpClient.getBodyString(e.getAttribute("url"));
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                    continue;
                                                }
                                                /* send message to notify user */
                                                UpdateBrowser.this.sendMessage(100, content);
                                            }
                                        }
                                    }
                                }
                            } else if (tag.equals(TAG_RESOURCE)) {
                                handleResource(xmlpull);
                            } else if (tag.equals(TAG_CONFIG)) {
                                handleConfig(xmlpull);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Background task that applies only the resource and configuration sections. It sends message
     * 100 after parsing, and sends nothing when the fetch returns null or fails.
     */
    class UpdateConfiguration extends MxAsyncTaskRequest {

        public UpdateConfiguration(Handler handler, int taskId) {
            super(handler, taskId);
        }

        @Override
        protected void doTaskInBackground() {
            try {
                MxHttpClient httpClient = new MxHttpClient();
                mUpdateContent = httpClient.getBodyString(MxBrowserProperties.CONFIG_URL);
                Log.v(LOGTAG, "content=" + mUpdateContent);
                if (mUpdateContent != null) {
                    parserMessage(mUpdateContent, new UpdateConfigurationHandler(tagName));
                    // Sent even if parsing failed, because parserMessage prints parse errors
                    // instead of throwing them.
                    sendMessage(100);
                }
            } catch (ClientProtocolException e) {
                Log.w(LOGTAG, e);
            } catch (IOException e) {
                Log.w(LOGTAG, e);
            }
        }
    }

    class UpdateConfigurationHandler extends XmlHandlerBase {
        boolean flag = false;

        protected UpdateConfigurationHandler(String tagName) {
            super(tagName);
        }

        @Override
        public void doParse(XmlPullParser xmlpull, int eventCode) {
            int event = eventCode;
            if (event == XmlPullParser.START_TAG) {
                String tag = xmlpull.getName();

                if (tag.equals(TAG_RESOURCE)) {
                    handleResource(xmlpull);
                } else if (tag.equals(TAG_CONFIG)) {
                    handleConfig(xmlpull);
                }
            }
        }
    }

    /**
     * If the local navigation file already exists, no network task runs; the handler instead gets
     * UPDATE_AUTO_REQUEST with arg1 = 1 right away.
     */
    public void updateConfiguration(Handler handler) {
        if (!checkLocalFiles()) {
            MxTaskManager.getInstance().executeTask(new UpdateConfiguration(handler, MxTaskDefine.UPDATE_AUTO_REQUEST));
        } else {
            handler.sendMessage(Message.obtain(handler, MxTaskDefine.UPDATE_AUTO_REQUEST, 1, 0));
        }
    }

    public void updateBrowser(Handler handler, int taskId) {
        MxTaskManager.getInstance().executeTask(new UpdateBrowser(handler, taskId));
    }

    /**
     * Only the navigation resource file is checked; the other mapped files are not looked at.
     */
    private boolean checkLocalFiles() {
        String navigation = MxBrowserProperties.getInstance().getResourceFileName("navigation");
        File ps = new File(navigation);
        return ps.exists();
    }

    /**
     * Registers the handler with the shared XmlParser instance and parses the whole string. Parse
     * and read errors are printed, not rethrown, so the caller carries on.
     */
    private void parserMessage(String content, XmlHandlerBase xmlHandler) {
        XmlParser xmlParser = XmlParser.getInstance();
        xmlParser.addHandler(xmlHandler);
        try {
            StringReader reader = new StringReader(content);
            xmlParser.parse(reader);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element child carries key, value and option attributes. Example: for option
     * "write-if-no-set" and key k with no stored value, getPreferenceValues returns "NOVALUE", so
     * the value is written; if k already holds "x", the entry is skipped. A stored value equal to
     * "novalue" in any case also counts as unset.
     */
    private void handleConfig(XmlPullParser xmlpull) {
        Document doc = XmlHandlerBase.buildDocument(xmlpull);
        Element root = doc.getDocumentElement();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                String key = e.getAttribute("key");
                String value = e.getAttribute("value");
                String option = e.getAttribute("option");
                if (option.trim().equalsIgnoreCase(CONFIG_OPTION_WRITE_IF_NO_SET)) {
                    String defaultValue = "NOVALUE";
                    String tmpvalue = BrowserSettings.getInstance().getPreferenceValues(key, defaultValue);
                    if (tmpvalue.trim().equalsIgnoreCase(defaultValue)) {
                        BrowserSettings.getInstance().setPreferenceValues(key, value);
                    }
                } else {
                    BrowserSettings.getInstance().setPreferenceValues(key, value);
                }
            }
        }
    }

    /**
     * Each element child carries name, version and url attributes; names missing from mPropertyMap
     * are ignored.
     */
    private void handleResource(XmlPullParser xmlpull) {
        Document doc = XmlHandlerBase.buildDocument(xmlpull);
        Element root = doc.getDocumentElement();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                String name = e.getAttribute("name");
                String version = e.getAttribute("version");
                String url = e.getAttribute("url");
                if (mPropertyMap.keySet().contains(name)) {
                    String path = mPropertyMap.get(name);
                    saveConfiguration(url, name, version, path);
                }
            }
        }
    }

    /**
     * Returns true when the file is missing, which forces a download in saveConfiguration.
     */
    private boolean checkFile(String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Downloads url into saveProperty when the remote version is above the stored one or the file
     * is missing. Example: stored version 3 and remote version mapping to 5 means a download. The
     * stored version is updated only after a non-null body has been saved, so a failed fetch is
     * retried on the next run.
     */
    private void saveConfiguration(String url, String propertyName, String propertyVersion, String saveProperty) {
        int newVersion = AppUtils.getNewVersion(propertyVersion);
        if (newVersion > AppUtils.getVersion(mContext, propertyName) || checkFile(saveProperty)) {
            try {
                MxHttpClient httpClient = new MxHttpClient();
                String content = httpClient.getBodyString(url);
                if (content != null) {
                    FileUtils.saveFile(content, saveProperty);
                    AppUtils.setVersion(mContext, propertyName, newVersion);
                }
            } catch (ClientProtocolException e) {
                Log.e(LOGTAG, "save configuration" + e);
            } catch (IOException e) {
                Log.e(LOGTAG, "save configuration" + e);
            }
        }
    }
}
