/* Stand-in for the NanoXML-Lite element that the agent carries in its own package; see the class comment. */
package com.zendeno.agent.triggers.nanoxml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the NanoXML-Lite XMLElement that the agent carries in its own package: an XML
 * element with its name, attributes and child elements, parsed with the JDK's DOM parser.
 */
public class XMLElement {
    private String name;
    private final Map attributes = new HashMap();
    private final Vector children = new Vector();

    /**
     * Makes this element the root element of the document.
     */
    public void parseString(String xml) throws IOException {
        try {
            init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
            // A document that does not parse gives a checked IOException, unlike NanoXML-Lite's
            // parseString, which throws XMLParseException.
            throw (IOException) new IOException("Could not parse XML").initCause(e);
        }
    }

    private void init(Element element) {
        name = element.getTagName();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                XMLElement child = new XMLElement();
                child.init((Element) node);
                children.add(child);
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The child elements in document order.
     */
    public Vector getChildren() {
        return children;
    }

    /**
     * Null if the attribute is missing.
     */
    public String getStringAttribute(String name) {
        return getStringAttribute(name, null);
    }

    public String getStringAttribute(String name, String defaultValue) {
        String value = (String) attributes.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * The default if the attribute is missing; a value that is no number fails.
     */
    public int getIntAttribute(String name, int defaultValue) {
        String value = (String) attributes.get(name);
        // A non-number gives NumberFormatException here, where NanoXML-Lite throws
        // XMLParseException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * "true" and "false"; another value or none gives the default.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        String value = (String) attributes.get(name);
        return "true".equals(value) || (defaultValue && !"false".equals(value));
    }
}
