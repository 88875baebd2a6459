/*
 * Builds a MessageNode tree from XML with Android's pull parser, using the current element as a
 * cursor. The cursor descends on each start tag and climbs on each end tag. Attributes become
 * AttributeNode children, and non-blank text becomes the element's value. Any I/O or XML error is
 * logged, and null is returned instead of a partial tree.
 */
package com.welririo.client.engine.app;

import android.util.Xml;

import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlMessageParser implements MessageParser {

    @Override
    public MessageNode parse(InputStream inputStream) {
        MessageNode root = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(inputStream, null);
            // the parsed root is only returned if the whole document was read without errors
            MessageNode parsedRoot = null;
            MessageNode item = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The new node is linked under the current cursor and becomes the cursor.
                        // For the first tag the cursor is null, so that node is the root.
                        item = new MessageNode(item, parser.getName());
                        readAttributes(parser, item);
                        break;
                    case XmlPullParser.END_TAG:
                        // Closing the root records it and leaves the cursor on it. Any other end
                        // tag moves the cursor to the parent, so in <a><b/></a> it returns to a
                        // after b.
                        if (item != null && item.getParent() == null) {
                            parsedRoot = item;
                        } else if (item != null) {
                            item = item.getParent();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        // Whitespace-only text between tags is skipped so indentation does not
                        // overwrite values. A later text event replaces an earlier one.
                        if (item != null && text != null && text.trim().length() > 0) {
                            item.setValue(text);
                        }
                        break;
                    default:
                        ArmLogger.debug("XMLReader", "Unidentified eventType: " + eventType);
                }
                eventType = parser.next();
            }
            // This is reached only after END_DOCUMENT, so a failure mid-document returns null.
            root = parsedRoot;
        } catch (IOException | XmlPullParserException e) {
            ArmLogger.warn("XMLReader", e);
        }
        return root;
    }

    private void readAttributes(XmlPullParser aParser, MessageNode aNode) {
        int count = aParser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = aParser.getAttributeName(i);
            String value = aParser.getAttributeValue(i);
            // The constructor links the attribute into aNode. An empty attribute value is kept
            // because AttributeNode assigns it directly.
            new MessageNode.AttributeNode(aNode, name, value);
        }
    }
}
