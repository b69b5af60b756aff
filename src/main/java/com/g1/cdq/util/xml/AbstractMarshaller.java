package com.g1.cdq.util.xml;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for marshallers. XPath expressions are evaluated against the given node; an
 * expression starting with "//" searches the node's whole document.
 */
public abstract class AbstractMarshaller {

    protected Element addElement(Node parent, String name) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(document.createElement(name));
    }

    /**
     * A null text gives an empty element.
     */
    protected Element addElement(Element parent, String name, String text) {
        Element element = addElement(parent, name);
        if (text != null) {
            element.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        return element;
    }

    protected void addCDATASection(Element element, String text) {
        element.appendChild(element.getOwnerDocument().createCDATASection(text));
    }

    /**
     * @return the first node the expression selects, or null
     */
    protected Node getNode(Node node, String xpath) throws MarshallerException {
        return (Node) evaluate(node, xpath, XPathConstants.NODE);
    }

    protected NodeList getNodes(Node node, String xpath) throws MarshallerException {
        return (NodeList) evaluate(node, xpath, XPathConstants.NODESET);
    }

    /**
     * @return the text of the selected attribute or element (CDATA included), or null when
     *         nothing is selected
     */
    protected String getStringValue(Node node, String xpath) throws MarshallerException {
        Node selected = getNode(node, xpath);
        return selected == null ? null : selected.getTextContent();
    }

    /**
     * As getStringValue, and null for a null node.
     */
    protected String getNodeValue(Node node, String xpath) throws MarshallerException {
        return node == null ? null : getStringValue(node, xpath);
    }

    protected boolean getBooleanValue(Node node, String xpath, boolean defaultValue) throws MarshallerException {
        String value = getStringValue(node, xpath);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    protected int getIntValue(Node node, String xpath, int defaultValue) throws MarshallerException {
        String value = getStringValue(node, xpath);
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MarshallerException(e);
        }
    }

    private static Object evaluate(Node node, String xpath, QName type) throws MarshallerException {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, node, type);
        } catch (XPathExpressionException e) {
            throw new MarshallerException(e);
        }
    }
}
