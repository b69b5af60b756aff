/*
 * Builds one Action from an action element. The Action gets its type attribute, an optional entity
 * child mapped through an EntityUnmarshaller, and a list of typed, named references taken from the
 * references/ref children.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.core.license.impl.key.Action;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class ActionUnmarshaller extends MarshallerBase implements Unmarshaller
{
	public static final String ROOT_ELEMENT = "action";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String TEXT = "text()";
	public static final String ENTITY_ELEMENT = "entity";
	
	private Unmarshaller entityUnmarshaller = new EntityUnmarshaller();
	
	public Object unmarshall(Node node, Map context) throws LicenseConfigurationException
	{
		
		Element actionElement = (Element)node;
		Action action = new Action();

		action.setType(actionElement.attributeValue(TYPE_ATTRIBUTE));

		// The wildcard matches a child element of any name, so the node returned may be the
		// references block rather than an entity. The name check below keeps references from being
		// unmarshalled as an entity.
		Element entityElement = (Element)getNode(actionElement, "*");
		if ((entityElement != null) && (!entityElement.getName().equals("references")))
		{
			Object entity = entityUnmarshaller.unmarshall(entityElement, context);
			action.setEntity(entity);
			// The entity type is the element name. For example, an entity child <feature> gives
			// the entity type "feature" and a Feature built by the unmarshaller registered under
			// that name.
			action.setEntityType(entityElement.getName());
		}
		
		List referenceElements = getNodes(actionElement, "references/ref");
		if(referenceElements != null) {
			Iterator iterReferenceElements = referenceElements.iterator();
			while(iterReferenceElements.hasNext()) {
				Element referenceElement = (Element)iterReferenceElements.next();
				String type = referenceElement.attributeValue(TYPE_ATTRIBUTE);
				String name = getNodeValueTrim(referenceElement, TEXT);
				// When the trimmed text comes back null, an empty string is stored as the name
				// instead.
				action.addReference(type, (name != null) ? name : "");
			}
			
		}
		
		return action;
	}

}
