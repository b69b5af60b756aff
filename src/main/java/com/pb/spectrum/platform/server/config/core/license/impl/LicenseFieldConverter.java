/*
 * Converts a License to the string that is persisted and back again. marshal writes the License as
 * XML with LicenseMarshaller, encrypts it with XMLEncryptor, and requires the result to contain
 * "EncryptedData". unmarshal decrypts, requires that marker to be gone, and builds the License
 * with the unmarshaller that LicenseUnmarshallerFactory picks for that XML. Every
 * LicenseConfigurationException is rethrown as an unchecked PersistenceException.
 */
package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.AbstractLicenseUnmarshaller;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseMarshaller;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseUnmarshallerFactory;

import org.apache.commons.lang.StringUtils;

/**
 * entity field converter for marshalling and unmarshalling the license.
 *
 */
public class LicenseFieldConverter
    implements FieldConverter<License, String>
{
    @Override
    public String marshal(License value)
    {
        String xmlConfig = null;
        try
        {
            // get the XML string first
            LicenseMarshaller marshaller = new LicenseMarshaller();
            xmlConfig = marshaller.marshall(value);

            XMLEncryptor encryptor = new XMLEncryptor();
            xmlConfig = encryptor.encrypt(xmlConfig);
            // A null result, or output without the encrypted-data marker, is treated as failed
            // encryption, so plain XML is never returned for storage.
            if(xmlConfig == null || !StringUtils.contains(xmlConfig, "EncryptedData"))
            {
                throw(new LicenseConfigurationException("Failed to encrypt license. Add license failed."));
            }
        }
        catch(LicenseConfigurationException e)
        {
            throw new PersistenceException(e);
        }

        return xmlConfig;
    }

    @Override
    public License unmarshal(String value)
    {
        String xmlConfig = null;
        License newLicense = null;
        try
        {
            XMLEncryptor encryptor = new XMLEncryptor();
            xmlConfig = encryptor.decrypt(value);
            // Decrypted text that still contains the marker is treated as a failed decryption.
            if(xmlConfig == null || StringUtils.contains(xmlConfig, "EncryptedData"))
            {
                throw(new LicenseConfigurationException("Failed to decrypt license. Load license failed."));
            }

            // The factory chooses the unmarshaller from the decrypted XML itself.
            AbstractLicenseUnmarshaller unmarshaller = LicenseUnmarshallerFactory.getUnmarshaller(xmlConfig);
            newLicense = unmarshaller.unmarshall();
        }
        catch(LicenseConfigurationException e)
        {
            // Decryption and parse failures reach the persistence layer as a PersistenceException
            // wrapping the original cause.
            throw new PersistenceException(e);
        }

        return newLicense;
    }
}
