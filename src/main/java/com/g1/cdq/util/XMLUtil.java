/*
 * Static helpers that parse XML text, a reader or a stream into a namespace-aware DOM document,
 * create an empty document, and write a document back to a string. Each parse or creation gets its
 * own builder, so no parser state is shared between calls.
 */
package com.g1.cdq.util;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Parses XML text into a DOM document and writes it back.
 */
public class XMLUtil {
    private XMLUtil() {
    }

    public static Document createDocument(String xml) throws Exception {
        return createDocument(new StringReader(xml));
    }

    public static Document createDocument(Reader reader) throws Exception {
        // The InputSource carries characters, not bytes, so an encoding declaration inside the
        // text does not affect decoding.
        return builder().parse(new InputSource(reader));
    }

    public static Document createDocument(InputStream stream) throws Exception {
        return builder().parse(stream);
    }

    /**
     * @return a new empty document
     */
    public static Document createDocument() throws Exception {
        return builder().newDocument();
    }

    /**
     * Builds a new factory and builder on every call, so concurrent callers never share a
     * DocumentBuilder.
     */
    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName and getNamespaceURI of parsed nodes would
        // return null.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * The value of an attribute of the element, or null when it has none.
     */
    public static String getAttribute(Element element, String name) {
        // DOM's getAttribute returns "" for a missing attribute, so hasAttribute is needed to tell
        // missing (null) from empty ("").
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Writes the document, comments included, without an XML declaration.
     */
    public static String asXML(Document document) throws Exception {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
