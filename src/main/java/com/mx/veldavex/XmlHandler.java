/*
 * Contract for handlers that are chosen by tag name to parse one element.
 */
package com.mx.veldavex;

import org.xmlpull.v1.XmlPullParser;

public interface XmlHandler {

    public static final String TAG = "XmlHandler";

    String getHandTagName();

    void parse(XmlPullParser xmlpull);
}
