/*
 * Base class for tag-name handlers, plus static helpers that copy a pull-parser stream into a DOM
 * tree and print such a tree as markup. The default parse passes each event to doParse until the
 * element ends. buildDocument instead consumes the element itself, recursing through
 * doBuildDomDocument and using the parser depth to mark where each element stops. Both expect the
 * parser to sit on the handled element's START_TAG when called, and on normal exit both leave it
 * on that element's END_TAG.
 */
package com.mx.veldavex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlHandlerBase implements XmlHandler{

    abstract public void doParse(XmlPullParser xmlpull, int eventCode);

    /**
     * Key under which XmlParser registers and looks up this handler.
     */
    String mTagName = null;
    protected XmlHandlerBase(String tagName) {
        mTagName = tagName;
    }

    @Override
    public String getHandTagName() {
        return this.mTagName;
    }

    /**
     * Starts from the depth of the current start tag. It stops after the handled element's own
     * END_TAG, at the first event shallower than that depth, or at end of document. Parse and IO
     * errors are printed, not thrown.
     */
    @Override
    public void parse(XmlPullParser xmlpull) {
        int outerDepth = xmlpull.getDepth();
        try {
            // next() is called before the loop, so doParse never sees the START_TAG the handler
            // was chosen for, but it does see the closing END_TAG.
            int eventType = xmlpull.next();
            while (xmlpull.getDepth() >= outerDepth && eventType != XmlPullParser.END_DOCUMENT) {
                doParse(xmlpull, eventType);
                if (eventType == XmlPullParser.END_TAG && xmlpull.getDepth() == outerDepth) {
                    break;
                }
                eventType = xmlpull.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param xmlpull
     * @param doc
     * @param curElement
     * @brief 从开始调用doc调用后,输入的xmlpull取最后一次调用完后的状态!但doc只有一个文档
     */
    protected static final void doBuildDomDocument(XmlPullParser xmlpull, Document doc, Element curElement) {
        // At a START_TAG the parser depth counts that element, and its END_TAG reports the same
        // depth. A nested END_TAG is therefore deeper than outerDepth, and only this element's own
        // END_TAG (for example, depth 2 for a child of the root) ends the loop.
        int outerDepth = xmlpull.getDepth();
        try {
            while (true) {
                int eventType = xmlpull.next();
                if ((eventType == XmlPullParser.END_TAG && xmlpull.getDepth() <= outerDepth)
                        || eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                // getName is null for TEXT events, but the name is used only in the START_TAG
                // branch.
                String nodeName = xmlpull.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    Element newElement = doc.createElement(nodeName);
                    int attrcount = xmlpull.getAttributeCount();
                    for (int i = 0; i < attrcount; ++i) {
                        newElement
                                .setAttribute(xmlpull.getAttributeName(i),
                                        xmlpull.getAttributeValue(i));
                    }
                    // The recursive call consumes the child's whole subtree up to its END_TAG
                    // before the child is attached, so this loop resumes at the child's next
                    // sibling.
                    doBuildDomDocument(xmlpull, doc, newElement);
                    curElement.appendChild(newElement);
                } else if (eventType == XmlPullParser.TEXT) {
                    // Whitespace between tags arrives from next() as TEXT and is kept as text
                    // nodes.
                    Text textseg = doc.createTextNode(xmlpull.getText());
                    curElement.appendChild(textseg);
                }
            }
        } catch (XmlPullParserException e) {
            // A parse or IO error ends only this level and keeps the partial subtree; enclosing
            // levels return to their own loops.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @brief 将输入流转换成一个Document
     */
    public static Document buildDocument(XmlPullParser xmlpull) {
        // Expects the parser on a START_TAG; that tag's name becomes the root element, and the
        // rest of the element is read into it.
        Document doc = createDomDocument();

        String rootName = xmlpull.getName();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);

        doBuildDomDocument(xmlpull, doc, root);
        return doc;
    }

    private static Document createDomDocument() {
        DocumentBuilderFactory dbif = null;
        DocumentBuilder docBulider = null;
        Document doc = null;

        try {
            dbif = DocumentBuilderFactory.newInstance();
            docBulider = dbif.newDocumentBuilder();
            // On ParserConfigurationException the trace is printed and null is returned.
            doc = docBulider.newDocument();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return doc;
    }

    private static final String INTENT = "  ";

    /**
     * Starts at the document element, so printNode's DOCUMENT_NODE header is not produced here.
     * For example, a root a with attribute x=1 and text hi prints <a x="1">hi</a>.
     */
    public static String dumpDocument(Document doc) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        printNode(doc.getDocumentElement(), pw, INTENT);
        return writer.toString();
    }

    public static void printNode(Node node, PrintWriter pw, String indent) {
        // Only element, document and text nodes produce output; other node types match no case and
        // print nothing.
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                final String nodeName = node.getNodeName();
                pw.print("<" + nodeName);
                NamedNodeMap attrs = node.getAttributes();
                int i;
                for (i = 0; i < attrs.getLength(); i++) {
                    final Node current = attrs.item(i);
                    pw.print(" " + current.getNodeName() + "=\"" + current.getNodeValue() + "\"");
                }
                pw.print(">");

                // Recurse into the subtree for each child
                NodeList list = node.getChildNodes();
                if (list != null) {
                    int length = list.getLength();
                    for (i = 0; i < length; i++) {
                        printNode(list.item(i), pw, indent + INTENT);
                    }
                }
                pw.print("</" + nodeName + ">");
                break;
            }

            case Node.DOCUMENT_NODE: {
                pw.print("<xml version=\"1.0\">\n");

                // Recurse into the subtree for each child
                NodeList nodes = node.getChildNodes();
                if (nodes != null) {
                    int size = nodes.getLength();
                    for (int i = 0; i < size; i++) {
                        printNode(nodes.item(i), pw, indent + INTENT);
                    }
                }
                break;
            }
            case Node.TEXT_NODE: {
                pw.print(node.getNodeValue());
                break;
            }
        }// switch
    }

}
