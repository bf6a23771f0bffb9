/*
 * Dispatches an XML stream to a registered handler chosen by the name of the first start tag, or
 * reads that first element into a DOM Document. Handlers are kept in a map keyed by
 * getHandTagName, and each access synchronizes on that map, so registration and lookup can happen
 * on different threads. getInstance creates a shared instance on its first call.
 */
package com.mx.veldavex;

import android.util.Xml;

import com.mx.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    public static final String TAG = "XmlParser";

    HashMap<String, XmlHandler> mAllHandlers = new HashMap<String, XmlHandler>();

    /**
     * @brief 添加一个TabName的处理函数的句柄 设备处理抽象TabName与处理函数句柄的映射
     */
    public void addHandler(XmlHandler handler) {
        synchronized (mAllHandlers) {
            // A second handler with the same tag name replaces the first. Removal is also by tag
            // name, so removing any handler with that name drops whichever one is registered.
            mAllHandlers.put(handler.getHandTagName(), handler);
        }
    }

    public void removeHandler(XmlHandler handler) {
        synchronized (mAllHandlers) {
            mAllHandlers.remove(handler.getHandTagName());
        }
    }

    private void doParse(XmlPullParser xmlpull) throws XmlPullParserException, IOException {
        for (int type = xmlpull.getEventType();
                type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT;
                type = xmlpull.next()) {
            // Skip to the first start tag
        }
        // At END_DOCUMENT getName gives null; unless a handler was registered under a null name,
        // only a warning is logged.
        String tagName = xmlpull.getName();
        XmlHandler useHandler;
        synchronized (mAllHandlers) {
            useHandler = mAllHandlers.get(tagName);
        }
        if (useHandler != null){
            Log.i(TAG, "useHandler :" + useHandler.toString());
            useHandler.parse(xmlpull);
        }else {
            Log.w(TAG, "not found match xmlHandler for [" + tagName + "]");
        }
    }

    /**
     * @brief 根据Xml输入流进行解析,
     */
    public void parse(InputStream in) throws XmlPullParserException,
            IOException {
        XmlPullParser xmlpull = android.util.Xml.newPullParser();
        // The InputStream overloads force UTF-8, while the Reader overloads rely on the reader's
        // own decoding.
        xmlpull.setInput(in, "utf-8");
        doParse(xmlpull);
    }

    public void parse(Reader reader) throws XmlPullParserException,
    IOException {
        XmlPullParser xmlpull = android.util.Xml.newPullParser();
        xmlpull.setInput(reader);
        doParse(xmlpull);
    }

    public Document buildDocument(Reader reader) throws XmlPullParserException,
    IOException {
        XmlPullParser xmlpull = android.util.Xml.newPullParser();
        xmlpull.setInput(reader);
        return buildDocument(xmlpull);
    }
    
    public Document buildDocument(InputStream in) throws XmlPullParserException,
    IOException {
        XmlPullParser xmlpull = android.util.Xml.newPullParser();
        xmlpull.setInput(in, "utf-8");
        return buildDocument(xmlpull);
    }
    
    public Document buildDocument(XmlPullParser xmlpull) throws XmlPullParserException,
    IOException {
        int type;
        // next() is called first, so a parser already sitting on the wanted START_TAG would skip
        // past it; the overloads above pass a fresh parser at START_DOCUMENT.
        while((type = xmlpull.next()) != XmlPullParser.START_TAG &&
                type != XmlPullParser.END_DOCUMENT){
        }
        return XmlHandlerBase.buildDocument(xmlpull);
    }

    private static XmlParser mParser = null;

    public static XmlParser getInstance() {
        if (mParser == null) {
            mParser = new XmlParser();
        }
        return mParser;
    }
}
