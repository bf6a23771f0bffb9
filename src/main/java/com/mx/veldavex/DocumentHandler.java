/*
 * Handler that turns the whole element at the parser's current start tag into a DOM Document and
 * passes it to handDocument.
 */
package com.mx.veldavex;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;

public abstract class DocumentHandler extends XmlHandlerBase {
    protected DocumentHandler(String tagName) {
        super(tagName);
    }

    public abstract void handDocument(Document doc);

    @Override
    public void doParse(XmlPullParser xmlpull, int eventCode) {
        // do nothing 
    }

    @Override
    public void parse(XmlPullParser xmlpull) {
        Document doc = buildDocument(xmlpull);
        handDocument(doc);
    }
}
