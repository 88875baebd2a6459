/*
 * Writes a message's node tree as an XML string through Android's XmlSerializer, depth-first.
 * Element nodes become tags, attribute nodes become attributes of their parent, and element values
 * are written as CDATA after the children. Write errors are logged and rethrown as
 * MessageException.
 */
package com.welririo.client.engine.app;

import android.util.Xml;

import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

class XmlMessageSerializer implements MessageSerializer {

    @Override
    public String serialize(CloneableMessage aMessage) throws MessageException {
        return serialize(aMessage.getNode());
    }

    public String serialize(MessageNode aNode) throws MessageException {
        StringWriter stringWriter = new StringWriter();
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(stringWriter);
            // Declares UTF-8 with standalone set to yes at the top of the output.
            serializer.startDocument("UTF-8", true);
            writeNode(serializer, aNode);
            serializer.endDocument();
        } catch (IOException e) {
            ArmLogger.warn("XMLWriter", "XML writer failed");
            ArmLogger.warn("XMLWriter", e);
            // Only the IOException's message text is carried into the MessageException; the
            // exception itself is logged here.
            throw new MessageException(e.getMessage());
        }

        return stringWriter.toString();
    }

    /**
     * Writes a node tree in XML format.
     * @param aSerializer		an initialized XmlSerializer
     * @param aNode				the root of the node tree that is being written
     * @throws java.io.IOException
     */
    private void writeNode(XmlSerializer aSerializer, MessageNode aNode) throws IOException {
        String name = aNode.getName();
        ArmLogger.verbose("XMLWriter", "writeNode(), aNode.getPath()=" + aNode.getPath() + ", isAttribute=" + aNode.isAttribute());
        if (aNode.isAttribute()) {
            String value = aNode.getValue();
            if (value != null) {
                int length = value.length();
                // Quotes and markup characters are stripped, not escaped, so a"b<c>&d becomes
                // abcd.
                value = value.replaceAll("\"", "").replaceAll("<", "").replaceAll(">", "").replaceAll("&", "");
                if (length != value.length()) {
                    ArmLogger
                            .verbose("XMLWriter", "Value \"" + aNode.getValue() + "\" contains illegal characters for an attribute. Removing illegal characters and using \"" + value + "\" instead");
                }
            }
            aSerializer.attribute("", aNode.getName(), value);
        } else {
            aSerializer.startTag("", name);
            // XmlSerializer accepts attributes only directly after startTag. Children come in
            // comparator order, where "@"-prefixed attribute keys sort before element names that
            // start with a letter.
            for (MessageNode child : aNode.getChildren()) {
                writeNode(aSerializer, child);
            }
            if (aNode.getValue() != null) {
                // The value goes after the child elements as a CDATA section, so markup characters
                // in it need no escaping.
                aSerializer.cdsect(aNode.getValue());
            }
            aSerializer.endTag("", name);
        }
    }

}
