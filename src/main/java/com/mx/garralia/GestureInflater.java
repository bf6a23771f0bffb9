/*
 * Reads a compiled XML resource whose root element must be gesture_config and appends one
 * GestureConfig.GestureItem for each item element to a list the caller passes in. inflate opens a
 * parser for the resource id, wraps it as an AttributeSet and hands both to parseXml. parseXml
 * walks the events until the closing gesture_config tag and skips any other element together with
 * everything inside it. Parse and IO errors are printed and swallowed, so the list can be left
 * partly filled, and the parser is closed on every path.
 */
package com.mx.garralia;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.mx.garralia.app.plurk.R;
import com.mx.utils.Log;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GestureInflater {

    private Context mContext;

    public GestureInflater(Context context) {

        mContext = context;

    }

    /**
     * Items already in the list are kept, and new ones are appended in document order.
     */
    public void inflate(int id, List<GestureConfig.GestureItem> items) {
        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getLayout(id);
            AttributeSet attrs = Xml.asAttributeSet(parser);

            parseXml(parser, attrs, items);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block also closes the parser when parseXml throws a RuntimeException for
            // a wrong root tag or an early end of document.
            if (parser != null) parser.close();
        }
    }

    private void parseXml(XmlResourceParser parser, AttributeSet attrs, List<GestureConfig.GestureItem> items) throws XmlPullParserException, IOException {

        // Find the root tag
        String tagName = null;
        // Leading events such as START_DOCUMENT are skipped. A document with no start tag leaves
        // type at END_DOCUMENT, and the loop below then throws "Unexpected end of document".
        int type = parser.getEventType();
        while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            type = parser.next();
        }
        if (type == XmlPullParser.START_TAG) {
            tagName = parser.getName();
            if (!tagName.equals("gesture_config")) {
                throw new RuntimeException("Expecting gesture_config, got " + tagName);
            }
            // The parser moves past the root so the loop below does not treat gesture_config
            // itself as an unknown tag.
            type = parser.next();
        }

        // While isTagUnknown is set, start tags are ignored until an end tag named unknownTagName
        // clears it.
        boolean isTagUnknown = false;
        String unknownTagName = null;
        boolean isDocFinish = false;
        while (!isDocFinish) {
            switch (type) {
            case XmlPullParser.START_TAG:
                if (isTagUnknown) {
                    // Ignore this tag
                } else {
                    tagName = parser.getName();
                    if (tagName.equals("item")) {
                        // Attributes are read by their position in the GestureInflater styleable:
                        // 0 is the resource id (-1 when absent), 1 the title, 2 the name and 3 the
                        // stroke string. The TypedArray is recycled once these reads are done.
                        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.GestureInflater);
                        GestureConfig.GestureItem item = new GestureConfig.GestureItem();
                        item.mId = a.getResourceId(0, -1);
                        item.mTitle = a.getString(1);
                        item.mName = a.getString(2);
                        String stokes = a.getString(3);
                        a.recycle();
                        // A missing stroke attribute becomes an empty string and a present one is
                        // trimmed, so mStokes is never null.
                        if (stokes == null) {
                            stokes = "";
                        } else {
                            stokes = stokes.trim();
                        }
                        item.mStokes = stokes;
                        Log.v("GestureInflater", "gesture id:" + item.mId + "; name=" + item.mName + "; title=" + item.mTitle + "; strokes:" + item.mStokes);
                        items.add(item);
                    } else {
                        // Skip the unknown tag until its end tag
                        isTagUnknown = true;
                        unknownTagName = tagName;
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                tagName = parser.getName();
                if (isTagUnknown && tagName.equals(unknownTagName)) {
                    // The end of unknown tag, stop ignoring
                    isTagUnknown = false;
                    unknownTagName = null;
                } else if (tagName.equals("gesture_config")) {
                    isDocFinish = true;
                }
                break;
            // Reaching the end of the document before the closing gesture_config is treated as
            // malformed input.
            case XmlPullParser.END_DOCUMENT:
                throw new RuntimeException("Unexpected end of document");
            default:
                break;
            }
            type = parser.next();
        }

    }

}
