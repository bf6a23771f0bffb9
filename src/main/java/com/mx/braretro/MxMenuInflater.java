/*
 * Reads a menu XML resource into an MxContextMenu, adding one entry for each item element. The
 * first phase scans to the root start tag, which must be "menu"; any other root throws. The second
 * phase walks events until the end tag of "menu". Each item's attributes are read through the
 * MxMenu styleable and passed to menu.add, and other elements are skipped together with their
 * children. XML and IO errors are printed and swallowed, and the parser is closed in every case.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.mx.garralia.app.plurk.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MxMenuInflater {
    private static final String XML_MENU = "menu";
    private static final String XML_ITEM = "item";
    private Context mContext;

    public MxMenuInflater(Context context) {
        mContext = context;
    }

    public void inflate(int resId, MxContextMenu menu) {
        XmlResourceParser parser = null;
        try {
            // getLayout returns an XmlResourceParser for any compiled XML resource, not only
            // layouts.
            parser = mContext.getResources().getLayout(resId);
            // The AttributeSet wraps the same parser, so it always reflects the tag the parser is
            // on.
            AttributeSet attrs = Xml.asAttributeSet(parser);

            parseXml(parser, attrs, menu);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null) parser.close();
        }
    }

    private void parseXml(XmlResourceParser parser, AttributeSet attrs, MxContextMenu menu) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();

                if (tagName.equals(XML_MENU)) {
                    // 跳过根节点Menu
                    eventType = parser.next();
                    // After the break, eventType holds the event following the menu start tag. A
                    // document with no start tag ends this loop at END_DOCUMENT instead, and the
                    // next loop throws.
                    break;
                }

                // This RuntimeException is not caught by inflate's catch blocks, so it reaches the
                // caller; the finally block still closes the parser.
                throw new RuntimeException("Expecting gesture_config, got " + tagName);
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        boolean lookingForEndOfUnknownTag = false;
        String unknownTagName = null;

        // Skips over unknown or bogus tags (and their children)
        while (true) {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new RuntimeException("Unexpected end of document");
            }

            if (eventType == XmlPullParser.START_TAG) {
                // While an unknown element is being skipped, start tags nested in it are ignored.
                if (lookingForEndOfUnknownTag) {
                    eventType = parser.next();
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals(XML_ITEM)) {
                    // Indices 0, 1 and 2 follow the order of the attributes in the MxMenu
                    // styleable: id, title and icon.
                    TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.MxMenu);
                    String title = typedArray.getString(1);
                    // A missing id gives -1; a missing title or icon gives null.
                    int id = typedArray.getResourceId(0, -1);
                    menu.add(title, typedArray.getDrawable(2), id);
                    typedArray.recycle();
                } else {
                    lookingForEndOfUnknownTag = true;
                    unknownTagName = tagName;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = parser.getName();
                if (lookingForEndOfUnknownTag && tagName.equals(unknownTagName)) {
                    lookingForEndOfUnknownTag = false;
                    unknownTagName = null;
                } else if (!tagName.equals(XML_ITEM)) {
                    if (tagName.equals(XML_MENU)) {
                        break;
                    }
                }
            }

            eventType = parser.next();
        }
    }
}
