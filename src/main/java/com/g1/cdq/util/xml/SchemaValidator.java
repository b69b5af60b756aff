package com.g1.cdq.util.xml;

import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Validates an XML text against a W3C XML Schema found on the class path.
 */
public class SchemaValidator {
    private final SchemaFactory schemaFactory;

    public SchemaValidator() throws Exception {
        schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    }

    /** Throws when the schema is not found or the XML is not valid against it. */
    public void validate(String xml, String schemaClasspathResource) throws Exception {
        URL schema = SchemaValidator.class.getClassLoader().getResource(schemaClasspathResource);
        if (schema == null) {
            throw new IllegalArgumentException("Schema not found: " + schemaClasspathResource);
        }
        schemaFactory.newSchema(schema).newValidator().validate(new StreamSource(new StringReader(xml)));
    }
}
