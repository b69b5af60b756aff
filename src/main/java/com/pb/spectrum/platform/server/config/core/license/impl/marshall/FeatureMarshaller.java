/*
 * Writes a Feature as a feature element with an id attribute, a name, an enabled flag, an optional
 * info fragment and a modes block. Each Mode in the modes block is delegated to a ModeMarshaller.
 * FeatureUnmarshaller reads the same names back through this class's constants.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.Mode;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class FeatureMarshaller extends MarshallerBase implements Marshaller
{
	public static final String ROOT_ELEMENT = "feature";
	public static final String NAME_ELEMENT = "name";
	public static final String ID_ATTRIBUTE = "id";
	public static final String INFO_ELEMENT = "info";
	public static final String MODES_ELEMENT = "modes";
	public static final String ENABLED_ELEMENT = "enabled";
	public static final String RESTRICTIONS_ELEMENT = "restrictions";
	
	/**
	 * Because the field is static, one ModeMarshaller is shared by every FeatureMarshaller.
	 */
	private static Marshaller modeMarshaller = new ModeMarshaller();
	
	public void marshall(Object object, Node parent) throws LicenseMarshallException 
	{
		assert (object instanceof Feature);
		
		Feature feature = (Feature)object;
		
		Element parentElement = (Element)parent;
		
		Element featureElement = addElement(parentElement, ROOT_ELEMENT, null);

		addElement(featureElement, NAME_ELEMENT, feature.getName());
		addAttribute(featureElement, ID_ATTRIBUTE, feature.getId());

		// The flag is written as "true" or "false", which Boolean.valueOf in the unmarshaller
		// turns back into the same value.
		addElement(featureElement, ENABLED_ELEMENT, String.valueOf(feature.isEnabled()));

		if (feature.getInfo() != null)
		{
			try
			{
				// The fragment is parsed under a temporary info root, and its element children are
				// moved into the real info element, as ExpirationRestrictionMarshaller does.
				Document infoDocument = parseXML("<" + INFO_ELEMENT + "> " + feature.getInfo() + "</" + INFO_ELEMENT + ">");
				Element infoElement = addElement(featureElement, INFO_ELEMENT, null);
				infoElement.setContent(infoDocument.getRootElement().selectNodes("*"));
			}
			catch (DocumentException e)
			{
				throw new LicenseMarshallException(e);
			}
		}

		// marshall all the modes
		List modes = feature.getModes();
		// The modes element is added even when the feature has no modes, which gives an empty
		// <modes/>.
		Element modesElement = addElement(featureElement, MODES_ELEMENT, null);
		for (Iterator iterModes = modes.iterator(); iterModes.hasNext();)
		{	
			Mode mode = (Mode)iterModes.next();
			modeMarshaller.marshall(mode, modesElement);
		}
	}

}
