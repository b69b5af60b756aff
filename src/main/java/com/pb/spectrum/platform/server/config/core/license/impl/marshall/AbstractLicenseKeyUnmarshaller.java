/*
 * Validates a parsed license key document against an XML schema, then maps it to a LicenseKey
 * through the subclass's two-argument unmarshall. Subclasses supply only the schema path and that
 * mapping.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.g1.cdq.util.xml.SchemaValidator;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKey;

import java.util.HashMap;

import org.dom4j.Document;

public abstract class AbstractLicenseKeyUnmarshaller extends MarshallerBase implements Unmarshaller
{
	private Document document;
	private SchemaValidator validator;

	protected AbstractLicenseKeyUnmarshaller(Document doc) throws LicenseConfigurationException
	{
		document = doc;
		try
		{
			validator = new SchemaValidator();
		}
		catch (LicenseConfigurationException licEx)
		{
			throw licEx;
		}
		catch (Exception e)
		{
			throw new LicenseMarshallException("Unable to create SchemaValidator", e);
		}
	}

	public abstract String getSchemaPath();

	public LicenseKey unmarshall() throws LicenseConfigurationException
	{
		try
		{
			validator.validate(document.asXML(), getSchemaPath());
			// Each call starts with a new, empty context map. If the subclass returns something
			// that is not a LicenseKey, the cast fails and the second catch wraps the
			// ClassCastException in LicenseMarshallException.
			LicenseKey licenseKey = (LicenseKey)unmarshall(document, new HashMap());
			return licenseKey;
		}
		catch (LicenseConfigurationException licEx)
		{
			throw licEx;
		}
		catch (Exception e)
		{
			throw new LicenseMarshallException(e);
		}
	}
}
