/*
 * Turns a reference element into a reference object chosen by the element's own name. module_ref,
 * feature_ref, mode_ref and restriction_ref each produce the matching Ref type, which holds the
 * element's text as the referenced name.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.core.license.impl.key.FeatureRef;
import com.pb.spectrum.platform.server.config.core.license.impl.key.ModeRef;
import com.pb.spectrum.platform.server.config.core.license.impl.key.ModuleRef;
import com.pb.spectrum.platform.server.config.core.license.impl.key.RestrictionRef;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class EntityRefUnmarshaller extends MarshallerBase implements Unmarshaller
{
	public static final String MODULE_REF_ELEMENT = "module_ref";
	public static final String MODE_REF_ELEMENT = "mode_ref";
	public static final String FEATURE_REF_ELEMENT = "feature_ref";
	public static final String RESTRICTION_REF_ELEMENT = "restriction_ref";
	
	public Object unmarshall(Node node, Map context) throws LicenseMarshallException
	{
		Element entityRefElement = (Element)node;
		String entityType = entityRefElement.getName();
		// The whole text() value becomes the name. For example, <module_ref>Geo</module_ref> gives
		// ModuleRef("Geo").
		String name = getNodeValue(entityRefElement, "text()");
		if (entityType.equals(MODULE_REF_ELEMENT))
		{
			return new ModuleRef(name);
		}
		else if (entityType.equals(FEATURE_REF_ELEMENT))
		{
			return new FeatureRef(name);
		}
		else if (entityType.equals(MODE_REF_ELEMENT))
		{
			return new ModeRef(name);
		}
		else if (entityType.equals(RESTRICTION_REF_ELEMENT))
		{
			return new RestrictionRef(name);
		}
		else
		{
			// Any other element name is rejected. A new reference kind therefore needs a branch
			// here as well as a mapping in EntityUnmarshaller.
			throw new LicenseMarshallException("Unknown reference type: " + entityType);
		}
	}
}
