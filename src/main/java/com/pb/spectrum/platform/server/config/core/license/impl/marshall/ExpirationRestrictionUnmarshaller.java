/*
 * Rebuilds an ExpirationRestriction from the layout ExpirationRestrictionMarshaller writes, using
 * that class's element and attribute names. Dates are parsed with the same month-day-year pattern
 * and the five amounts are read as longs. From the info block, only its first child element is
 * kept, as serialized XML.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class ExpirationRestrictionUnmarshaller extends MarshallerBase implements Unmarshaller
{
	public Object unmarshall(Node node, Map context) throws LicenseMarshallException
	{
		Element restrictionElement = (Element)node;
		ExpirationRestriction restriction = new ExpirationRestriction();
		restriction.setId(restrictionElement.attributeValue(ExpirationRestrictionMarshaller.ID_ATTRIBUTE));

		// a missing date defaults to now; an unparseable one is ignored
		String startDate = getNodeValue(restrictionElement, ExpirationRestrictionMarshaller.START_DATE_ELEMENT);
		try
		{
			if (startDate == null || startDate.equals(""))
			{
				restriction.setStartDate(new Date());
			}
			else
			{
				DateFormat startDateFormat = new SimpleDateFormat("MM-dd-yyyy");
				restriction.setStartDate(startDateFormat.parse(startDate));
			}
		}
		catch (ParseException pe)
		{
		}

		// The last applied date follows the same rules as the start date. It has its own try so
		// that a bad start date does not stop it from being read.
		String lastAppliedDate = getNodeValue(restrictionElement, ExpirationRestrictionMarshaller.LAST_APPLIED_DATE_ELEMENT);
		try
		{
			if(lastAppliedDate == null || lastAppliedDate.equals("")) {
				restriction.setLastAppliedDate(new Date());
			}
			else {
				DateFormat lastAppliedDateFormat = new SimpleDateFormat("MM-dd-yyyy");
				restriction.setLastAppliedDate(lastAppliedDateFormat.parse(lastAppliedDate));
			}
		}
		catch (ParseException pe)
		{
		}
		
		// These are the five elements the marshaller writes with Long.toString, read back through
		// getLongValue.
		restriction.setLimit(getLongValue(restrictionElement, ExpirationRestrictionMarshaller.LIMIT_ELEMENT));
		restriction.setRolloverDuration(getLongValue(restrictionElement, ExpirationRestrictionMarshaller.ROLLOVER_DURATION_ELEMENT));
		restriction.setRolloverAmount(getLongValue(restrictionElement, ExpirationRestrictionMarshaller.ROLLOVER_AMOUNT_ELEMENT));
		restriction.setWarningAmount(getLongValue(restrictionElement, ExpirationRestrictionMarshaller.WARNING_AMOUNT_ELEMENT));
		restriction.setGraceAmount(getLongValue(restrictionElement, ExpirationRestrictionMarshaller.GRACE_AMOUNT_ELEMENT));

		Element infoElement = (Element)getNode(restrictionElement, ExpirationRestrictionMarshaller.INFO_ELEMENT);
		if (infoElement != null)
		{
			// Only the first child element of info is kept, serialized with asXML. For
			// <info><a/><b/></info> the stored info is "<a/>". An info element with no child
			// element leaves info unset.
			Element infoContentElement = (Element)infoElement.selectSingleNode("*");
			if (infoContentElement != null)
			{
				restriction.setInfo(infoContentElement.asXML());
			}
		}
		
		return restriction;
	}
}
