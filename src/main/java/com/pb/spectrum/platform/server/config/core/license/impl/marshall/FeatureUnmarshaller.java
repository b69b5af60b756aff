/*
 * Rebuilds a Feature from a feature element: its trimmed name, id attribute, enabled flag and
 * first info child as XML. It also adds one Mode per mode element under modes, each built by a
 * ModeUnmarshaller that receives the same context map.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class FeatureUnmarshaller extends MarshallerBase implements Unmarshaller
{
	private Unmarshaller modeUnmarshaller = new ModeUnmarshaller();
	
	public Object unmarshall(Node node, Map context) throws LicenseConfigurationException
	{
		Element featureElement = (Element)node;
		Feature feature = new Feature();

		feature.setName(getNodeValueTrim(featureElement, FeatureMarshaller.NAME_ELEMENT));

		feature.setId(featureElement.attributeValue(FeatureMarshaller.ID_ATTRIBUTE));

		// "false" is passed as the fallback value. Boolean.valueOf gives true only for "true" in
		// any letter case, so "yes" or "1" also give false.
		feature.setEnabled(Boolean.valueOf(getNodeValue(featureElement, FeatureMarshaller.ENABLED_ELEMENT, "false")));

		Element infoElement = (Element)getNode(featureElement, FeatureMarshaller.INFO_ELEMENT);
		if (infoElement != null)
		{
			Element infoContentElement = (Element)infoElement.selectSingleNode("*");
			if (infoContentElement != null)
			{
				feature.setInfo(infoContentElement.asXML());
			}
		}

		// If the modes element is missing, the feature gets no modes. Otherwise modes are added in
		// the order getNodes returns them.
		Element modesElement = (Element)getNode(featureElement, FeatureMarshaller.MODES_ELEMENT);
		if (modesElement != null)
		{
			List modeElements = getNodes(modesElement, "mode");
			for (Iterator iterModeElements = modeElements.iterator(); iterModeElements.hasNext();)
			{
				Element modeElement = (Element)iterModeElements.next();
				Mode mode = (Mode)modeUnmarshaller.unmarshall(modeElement, context);
				feature.addMode(mode);
			}
		}
		
		return feature;
	}
}
