/*
 * Parses a license XML string into a dom4j Document, merging adjacent text and turning off
 * external general and parameter entities before the read. It names the document and wraps it in a
 * LicenseUnmarshaller. Any parse or construction failure is rethrown as a
 * LicenseMarshallException.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class LicenseUnmarshallerFactory {

    public static final String DOCUMENT_NAME = "License";

    public static AbstractLicenseUnmarshaller getUnmarshaller(String licenseXML) throws LicenseMarshallException {

        try {
            SAXReader reader = new SAXReader();
            reader.setMergeAdjacentText(true);
            // Both entity features are set before read, so external entity declarations in the
            // input are not resolved.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(new StringReader(licenseXML));
            document.setName(DOCUMENT_NAME);

            return new LicenseUnmarshaller( document );
            

        } catch (Exception e) {
            throw new LicenseMarshallException(e);
        }

    }
}
