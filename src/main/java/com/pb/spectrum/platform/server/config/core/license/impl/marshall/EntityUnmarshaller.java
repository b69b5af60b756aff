/*
 * Dispatches an entity element to the unmarshaller registered for its element name and returns
 * whatever that unmarshaller builds. The constructor fills the name-to-unmarshaller table once,
 * and afterwards the table is only read. Each instance carries its own set of delegates.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class EntityUnmarshaller extends MarshallerBase implements Unmarshaller
{
	public static final String ENTITY_ELEMENT = "entity";
	
	/**
	 * Keys are exact element names and the lookup is case-sensitive, so <Module> does not match
	 * "module".
	 */
	private Map<String,Unmarshaller> unmarshallers = new HashMap<>();
	
	public EntityUnmarshaller()
	{
		unmarshallers.put(LicenseInfoUnmarshaller.ROOT_ELEMENT, new LicenseInfoUnmarshaller());
		unmarshallers.put("module", new ModuleUnmarshaller());
		unmarshallers.put("feature", new FeatureUnmarshaller());
		unmarshallers.put("mode", new ModeUnmarshaller());
		unmarshallers.put("usage_restriction", new UsageRestrictionUnmarshaller());
		unmarshallers.put("expiration_restriction", new ExpirationRestrictionUnmarshaller());
		// Each reference kind gets its own EntityRefUnmarshaller. That unmarshaller dispatches a
		// second time on the same element name to pick the Ref type.
		unmarshallers.put(EntityRefUnmarshaller.MODULE_REF_ELEMENT, new EntityRefUnmarshaller());
		unmarshallers.put(EntityRefUnmarshaller.MODE_REF_ELEMENT, new EntityRefUnmarshaller());
		unmarshallers.put(EntityRefUnmarshaller.FEATURE_REF_ELEMENT, new EntityRefUnmarshaller());
		unmarshallers.put(EntityRefUnmarshaller.RESTRICTION_REF_ELEMENT, new EntityRefUnmarshaller());
	}
	
	public Object unmarshall(Node node, Map context) throws LicenseConfigurationException
	{
		Element entityElement = (Element)node;
		String entityName = entityElement.getName();
		
		Unmarshaller unmarshaller = unmarshallers.get(entityName);
		// An element name with no entry fails here, with the name in the message, instead of being
		// handed on as a null unmarshaller.
		if (unmarshaller == null)
		{
			throw new LicenseMarshallException("Unable to find unmarshaller for entity type: " + entityName);
		}
		return unmarshaller.unmarshall(node, context);
	}
}
