/*
 * Follows the same validate-then-map flow as the license key variant, but the result is a License.
 * The stored document is serialized to text and checked against the subclass's schema. It is then
 * passed, with an empty context map, to the subclass's node-level unmarshall.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.g1.cdq.util.xml.SchemaValidator;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.util.HashMap;

import org.dom4j.Document;

public abstract class AbstractLicenseUnmarshaller extends MarshallerBase implements Unmarshaller
{
    private Document document;
    private SchemaValidator validator;

    protected AbstractLicenseUnmarshaller(Document doc) throws LicenseConfigurationException
    {
        document = doc;
        // A LicenseConfigurationException from creating the validator passes through unchanged.
        // Its catch comes first so that the generic catch cannot wrap it a second time.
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

    public License unmarshall() throws LicenseConfigurationException
    {
        try
        {
            validator.validate(document.asXML(), getSchemaPath());
            License license = (License)unmarshall(document, new HashMap());
            return license;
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
