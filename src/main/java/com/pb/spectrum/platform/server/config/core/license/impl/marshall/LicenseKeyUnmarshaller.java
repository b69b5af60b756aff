/*
 * Maps a license key document, which the base class first validates against licenseKey.xsd, into a
 * LicenseKey. The key gets the version attribute, the creation date text, the key duration as an
 * int, the host name, the info fragments and the actions list. Each action element under actions
 * is built by an ActionUnmarshaller, which in turn reaches EntityUnmarshaller for the entity the
 * action names.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.core.license.impl.key.Action;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKey;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class LicenseKeyUnmarshaller extends AbstractLicenseKeyUnmarshaller implements Unmarshaller
{
	public static final String ROOT_ELEMENT = "license_key";
	public static final String VERSION_ATTRIBUTE = "version";
	public static final String CREATION_DATE_ELEMENT = "creation_date";
	public static final String KEY_DURATION_ELEMENT = "key_duration";
	public static final String HOST_NAME_ELEMENT = "host_name";
	public static final String ACTIONS_ELEMENT = "actions";
	private static final String SCHEMA_PATH = "com/pb/spectrum/platform/server/config/core/license/licenseKey.xsd";
	private Unmarshaller actionUnmarshaller = new ActionUnmarshaller();
	public static final String DOCUMENT_NAME = "LicenseKey";

	/**
	 * The constructor is package-private, so code outside this package gets an instance through
	 * LicenseKeyUnmarshallerFactory.
	 */
	LicenseKeyUnmarshaller(Document doc) throws LicenseConfigurationException
	{
		super(doc);
	}

	public String getSchemaPath()
	{
		return SCHEMA_PATH;
	}

	public Object unmarshall(Node node, Map context) throws LicenseConfigurationException
	{
		LicenseKey licenseKey = new LicenseKey();
		// Here node is the Document passed in by the base class, so the license_key path selects
		// its root element. The assert runs only when assertions are enabled.
		Element licenseKeyElement = (Element)getNode(node, ROOT_ELEMENT);
		assert (licenseKeyElement != null);

		licenseKey.setVersion(licenseKeyElement.attributeValue(VERSION_ATTRIBUTE));
		// The creation date is stored as its raw text and is not parsed into a Date.
		licenseKey.setCreationDate(getNodeValue(licenseKeyElement, CREATION_DATE_ELEMENT));
		licenseKey.setKeyDuration(getIntValue(licenseKeyElement, KEY_DURATION_ELEMENT));
		licenseKey.setHostName(getNodeValue(licenseKeyElement, HOST_NAME_ELEMENT));

		Element infoElement = (Element)getNode(licenseKeyElement, LicenseInfoUnmarshaller.INFO_ELEMENT);
		if (infoElement != null)
		{
			// Unlike the other info readers, this one keeps every child element. For
			// <info><a/><b/></info> the stored info is "<a/><b/>", the serializations joined with
			// no separator.
			List infoContentElement = infoElement.selectNodes("*");
			
			if (infoContentElement != null)
			{
				StringBuilder builder = new StringBuilder();
				
				for (Iterator iterInfos = infoContentElement.iterator(); iterInfos.hasNext();)
				{
					Element element = (Element)iterInfos.next();
					
					builder.append(element.asXML());
				}
				
				licenseKey.setInfo(builder.toString());
			}
		}

		Element actionsElement = (Element)getNode(licenseKeyElement, ACTIONS_ELEMENT);
		if (actionsElement != null)
		{
			// Actions are added in the order getNodes returns them. A missing actions element
			// leaves the key with no actions.
			List actionElements = getNodes(actionsElement, ActionUnmarshaller.ROOT_ELEMENT);
			for (Iterator iterActionElements = actionElements.iterator(); iterActionElements.hasNext();)
			{
				Element actionElement = (Element)iterActionElements.next();
				Action action = (Action)actionUnmarshaller.unmarshall(actionElement, context);
				licenseKey.addAction(action);
			}
		}
	  return licenseKey;
	}
}
