package com.mx.veldavex;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * Writes a flat XML document: the root element with one child element per entry, the key as its
 * name and the value as its text.
 */
public class XmlWriter {

    public static String buildXml(String rootName, Map<String, String> args) {
        StringWriter writer = new StringWriter();
        XmlSerializer s = Xml.newSerializer();
        try {
            s.setOutput(writer);
            s.startDocument("UTF-8", null);
            s.startTag(null, rootName);
            for (Map.Entry<String, String> e : args.entrySet()) {
                s.startTag(null, e.getKey());
                if (e.getValue() != null)
                    s.text(e.getValue());
                s.endTag(null, e.getKey());
            }
            s.endTag(null, rootName);
            s.endDocument();
        } catch (IOException e) {
            // A StringWriter does not fail.
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
