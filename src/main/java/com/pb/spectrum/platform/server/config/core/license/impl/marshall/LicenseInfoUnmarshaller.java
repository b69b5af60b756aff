/*
 * Maps a license element to a LicenseInfo. It copies the trimmed text of the name, version,
 * os_type, host_name and cpu_limit children, plus the first child element of info as XML. Every
 * field is optional: a missing child leaves its setter uncalled.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseInfo;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class LicenseInfoUnmarshaller extends MarshallerBase implements Unmarshaller
{
	public static final String ROOT_ELEMENT = "license";
	public static final String NAME_ELEMENT = "name";
	public static final String VERSION_ELEMENT = "version";
	public static final String OSTYPE_ELEMENT = "os_type";
	public static final String HOSTNAME_ELEMENT = "host_name";
	public static final String CPULIMIT_ELEMENT = "cpu_limit";
	public static final String INFO_ELEMENT = "info";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String TEXT = "text()";
	public static final String ENTITY_ELEMENT = "entity";
	
	/**
	 * Unlike the other unmarshallers here, this one declares no checked exception and never reads
	 * the context map.
	 */
	public Object unmarshall(Node node, Map context)
	{
		
		Element licenseElement = (Element)node;
		LicenseInfo licenseInfo = new LicenseInfo();
		// One variable is reused for each child lookup, so each value is set inside its own null
		// check right after that lookup.
		Element element;
		
		element = (Element)getNode(licenseElement, NAME_ELEMENT);
		if(element != null) {
			licenseInfo.setName(element.getTextTrim());
		}
	
		element =  (Element)getNode(licenseElement, VERSION_ELEMENT);
		if(element != null) {
			licenseInfo.setVersion(element.getTextTrim());
		}

		element =  (Element)getNode(licenseElement, OSTYPE_ELEMENT);
		if(element != null) {
			licenseInfo.setOsType(element.getTextTrim());
		}
		element =  (Element)getNode(licenseElement, HOSTNAME_ELEMENT);
		if(element != null) {
			licenseInfo.setHostName(element.getTextTrim());
		}
		element =  (Element)getNode(licenseElement, CPULIMIT_ELEMENT);
		if(element != null) {
			// cpu_limit is kept as trimmed text rather than parsed as a number, so " 4 " is stored
			// as "4".
			licenseInfo.setCpuLimit(element.getTextTrim());
		}
		
		
		Element infoElement = (Element)getNode(licenseElement, INFO_ELEMENT);
		if (infoElement != null)
		{
			Element infoContentElement = (Element)infoElement.selectSingleNode("*");
			if (infoContentElement != null)
			{
				licenseInfo.setInfo(infoContentElement.asXML());
			}
		}

		return licenseInfo;
	}
}
