/*
 * Writes an ExpirationRestriction as an expiration_restriction element under the given parent. The
 * element holds an id attribute, two dates, five numeric amounts and, when present, the info XML
 * fragment. ExpirationRestrictionUnmarshaller reads these same constant names, so the two classes
 * must change together.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class ExpirationRestrictionMarshaller extends MarshallerBase implements Marshaller
{
	public static final String ROOT_ELEMENT = "expiration_restriction";
	public static final String ID_ATTRIBUTE = "id";
	public static final String INFO_ELEMENT = "info";
	public static final String START_DATE_ELEMENT = "start_date";
	public static final String LAST_APPLIED_DATE_ELEMENT = "last_applied_date";
	public static final String LIMIT_ELEMENT = "limit";
	public static final String ROLLOVER_DURATION_ELEMENT = "rollover_duration";
	public static final String ROLLOVER_AMOUNT_ELEMENT = "rollover_amount";
	public static final String WARNING_AMOUNT_ELEMENT = "warning_amount";
	public static final String GRACE_AMOUNT_ELEMENT = "grace_amount";

	public void marshall(Object object, Node parent) throws LicenseMarshallException
	{
		// The assert is checked only when assertions are enabled. Otherwise a wrong type fails at
		// the cast below with a ClassCastException.
		assert (object instanceof ExpirationRestriction);
		ExpirationRestriction restriction = (ExpirationRestriction)object;
		Element restrictionElement = addElement((Element)parent, ROOT_ELEMENT, null);
		restrictionElement.addAttribute(ID_ATTRIBUTE, restriction.getId());
		
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		// The month-day-four-digit-year pattern must match the one the unmarshaller parses, or
		// reading the dates back will not set them.
		DateFormat startDateFormat = new SimpleDateFormat("MM-dd-yyyy");
		addElement(restrictionElement, START_DATE_ELEMENT, startDateFormat.format(restriction.getStartDate()));
		addElement(restrictionElement, LAST_APPLIED_DATE_ELEMENT, startDateFormat.format(restriction.getLastAppliedDate()));
		// Each amount is written as its decimal string, so a limit of 30 becomes
		// <limit>30</limit>.
		addElement(restrictionElement, LIMIT_ELEMENT, Long.toString(restriction.getLimit()));
		addElement(restrictionElement, ROLLOVER_DURATION_ELEMENT, Long.toString(restriction.getRolloverDuration()));
		addElement(restrictionElement, ROLLOVER_AMOUNT_ELEMENT, Long.toString(restriction.getRolloverAmount()));
		addElement(restrictionElement, WARNING_AMOUNT_ELEMENT, Long.toString(restriction.getWarningAmount()));
		addElement(restrictionElement, GRACE_AMOUNT_ELEMENT, Long.toString(restriction.getGraceAmount()));
		if (restriction.getInfo() != null)
		{
			try
			{
				// The info string is wrapped in a temporary info root so that a fragment with
				// several top-level elements still parses. For example, "<a/><b/>" becomes "<info>
				// <a/><b/></info>". Only the element children selected by * are then moved into
				// the real info element, so loose text is not copied.
				Document infoDocument = parseXML("<" + INFO_ELEMENT + "> " + restriction.getInfo() + "</" + INFO_ELEMENT + ">");
				Element infoElement = addElement(restrictionElement, INFO_ELEMENT, null);
				infoElement.setContent(infoDocument.getRootElement().selectNodes("*"));
			}
			catch (DocumentException e)
			{
				throw new LicenseMarshallException(e);
			}
		}
	}
}
