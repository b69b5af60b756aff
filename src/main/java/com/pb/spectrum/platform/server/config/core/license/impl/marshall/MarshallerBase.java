/*
 * Static dom4j helpers shared by the marshallers and unmarshallers: parsing XML from streams or
 * strings, building elements, and reading typed values found by an XPath relative to a node.
 * Readers accept a null node and fall back to a default. The string reader maps empty text to null
 * when no default is given, which lets the typed getters treat an empty element like a missing
 * one. Numeric and boolean getters parse that text as it stands, without trimming.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class MarshallerBase {

    /**
     * Wraps the checked DocumentException in a RuntimeException. Unlike the String overload, it
     * does not merge adjacent text nodes.
     */
    public static Document createDocument(InputStream xml) {
        try {
            SAXReader reader = new SAXReader();
            Document document = reader.read(xml);
            return document;
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    public static Document createDocument(String xml) {
        try {
            SAXReader reader = new SAXReader();
            // Merging joins neighbouring text nodes into one, so getText on an element sees a
            // single value.
            reader.setMergeAdjacentText(true);
            StringReader strReader = new StringReader(xml);
            Document document = reader.read(strReader);
            return document;
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    public static Element createSingleElement(String name) {
        return DocumentHelper.createElement(name);
    }

    /**
     * Parses the string and returns its root element; malformed input surfaces as a
     * RuntimeException from createDocument.
     */
    public static Element createElement(String xml) {
        return createDocument(xml).getRootElement();
    }

    public static Element createCDATAElement(String name, String text) {
        Element element = DocumentHelper.createElement(name);
        element.add(DocumentHelper.createCDATA(text));
        return element;
    }

    /**
     * Creates any elements along the path that are not there yet and returns the last one.
     */
    public static Element makeElement(Branch branch, String path) {
        return DocumentHelper.makeElement(branch, path);
    }

    /**
     * A null value leaves the new child empty instead of adding text. The child is returned so
     * callers can nest more elements under it.
     */
    public static Element addElement(Element parent, String name, String value) {
        Element child = parent.addElement(name);
        if (value != null) {
            child.addText(value);
        }
        return child;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static Attribute addAttribute(Element parent, String name, String value) {
        Attribute attr = DocumentHelper.createAttribute(parent, name, value);
        parent.add(attr);
        return attr;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static String getNonNullValue(Node node, String xpath) {
        String retValue = getNodeValue(node, xpath);
        return retValue != null ? retValue : "";
    }

    public static String getNodeValueTrim(Node node, String xpath) {
        return getNodeValueTrim(node, xpath, null);
    }

    /**
     * The default is trimmed too when it is used. For example, text "  core " gives "core", and a
     * missing node with default " x" gives "x".
     */
    public static String getNodeValueTrim(Node node, String xpath, String defaultValue) {
        String value = getNodeValue(node, xpath, defaultValue);
        return (value != null) ? value.trim() : value;
    }

    public static String getNodeValue(Node node, String xpath) {
        return getNodeValue(node, xpath, null);
    }

    /**
     * Unlike getNodeValue, empty text stays as the empty string and no default applies.
     */
    public static String getStringValue(Node node, String xpath) {
        String value = null;
        if (node != null) {
            Node matchingNode = node.selectSingleNode(xpath);
            if (matchingNode != null) {
                value = matchingNode.getText();
            }
        }
        return value;
    }

    public static String getNodeValue(Node node, String xpath, String defaultValue) {
        String value = defaultValue;
        if (node != null) {
            Node matchingNode = node.selectSingleNode(xpath);
            if (matchingNode == null) {
                value = defaultValue;
            } else {
                value = matchingNode.getText();
            }

            // Empty text becomes null only when the default is null. For example, an empty name
            // element gives null with no default, but gives "" when the default is "x", because
            // the matched text is kept.
            if ((value != null) && (value.length() == 0) && (defaultValue == null)) {
                value = null;
            }
        }
        return value;
    }

    public static long getLongValue(Node node, String xpath) {
        return getLongValue(node, xpath, -1L);
    }

    /**
     * A missing or empty element returns the default. For example, text 4 gives 4, while text " 4"
     * throws NumberFormatException because parseLong does not trim.
     */
    public static long getLongValue(Node node, String xpath, long defaultValue) {
        String value = getNodeValue(node, xpath);
        return (value != null) ? Long.parseLong(value) : defaultValue;
    }

    /**
     * Reads the node's own text rather than a child. A null node or empty text returns the
     * default.
     */
    public static long getLongValue(Node node, long defaultValue) {
        long longValue = defaultValue;
        String value = (node == null) ? null : node.getText();

        if ((value != null) && (value.length() != 0)) {
            longValue = Long.parseLong(value);
        }

        return longValue;
    }

    /**
     * Falls back to 0 when the element is missing or empty.
     */
    public static int getIntValue(Node node, String xpath) {
        return getIntValue(node, xpath, 0);
    }
    
    /**
     * A missing or empty element returns defaultValue; other text must parse as an int.
     */
    public static int getIntValue(Node node, String xpath, int defaultValue) {
        String value = getNodeValue(node, xpath);
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }
    
    public static int getIntValue(Node node, int defaultValue) {
        int intValue = defaultValue;
        String value = (node == null) ? null : node.getText();

        if ((value != null) && (value.length() != 0)) {
            intValue = Integer.parseInt(value);
        }

        return intValue;
    }

    /**
     * Falls back to 0.0 when the element is missing or empty.
     */
    public static float getFloatValue(Node node, String xpath) {
        return getFloatValue(node, xpath, 0.0F);
    }

    public static float getFloatValue(Node node, String xpath, float defaultValue) {
        String value = getNodeValue(node, xpath);
        return (value != null) ? Float.parseFloat(value) : defaultValue;
    }

    public static float getFloatValue(Node node, float defaultValue) {
        float floatValue = defaultValue;
        String value = (node == null) ? null : node.getText();

        if ((value != null) && (value.length() != 0)) {
            floatValue = Float.parseFloat(value);
        }

        return floatValue;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static boolean getBooleanValue(Node node, String xpath) {
        return getBooleanNodeValue(node, xpath, false);
    }

    public static boolean getBooleanNodeValue(Node node, String xpath,
                                              boolean defaultValue) {
        boolean result = defaultValue;
        String text = getNodeValue(node, xpath);
        if (text != null) {
            // The Boolean constructor yields true only for "true" in any letter case; any other
            // non-empty text yields false, not the default.
            result = (new Boolean(text)).booleanValue();
        }
        return result;
    }

    public static boolean getBooleanValue(Node node, boolean defaultValue) {
        boolean booleanValue = defaultValue;
        String value = (node == null) ? null : node.getText();

        if ((value != null) && (value.length() != 0)) {
            booleanValue = (new Boolean(value)).booleanValue();
        }

        return booleanValue;
    }

    /**
     * A missing node yields the empty string, but the element argument itself must not be null.
     */
    public static String getNodeAsXML(Node element, String node) {
        Node matchingNode = element.selectSingleNode(node);
        return (matchingNode == null) ? "" : matchingNode.asXML();
    }

    public static Node getNode(Node node, String xpath) {
        Node result = null;
        if (node != null) {
            result = node.selectSingleNode(xpath);
        }
        return result;
    }

    /**
     * A null node gives null rather than an empty list, so callers must check before iterating. A
     * match with no results gives an empty list.
     */
    public static List getNodes(Node node, String xpath) {
        List nodes = null;
        if (node != null) {
            nodes = node.selectNodes(xpath);
        }
        return nodes;
    }

    /**
     * Unlike createDocument, this throws the checked DocumentException, so callers can wrap it in
     * their own exception.
     */
    public static Document parseXML(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        reader.setMergeAdjacentText(true);

        return reader.read(new StringReader(xml));
    }

}
