/*
 * Hands out the schema-validating license key unmarshaller for a parsed document. Each call
 * creates a new LicenseKeyUnmarshaller with a fresh SchemaValidator.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import org.dom4j.Document;

public class LicenseKeyUnmarshallerFactory 
{
	public static AbstractLicenseKeyUnmarshaller getUnmarshaller(Document document) throws LicenseConfigurationException
	{
		return new LicenseKeyUnmarshaller(document);
	}
}
