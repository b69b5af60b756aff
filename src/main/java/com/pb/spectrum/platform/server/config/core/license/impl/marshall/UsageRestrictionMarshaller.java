/*
 * Writes a UsageRestriction as a usage_restriction element under the given parent. It writes the
 * id attribute, the start date and an optional last applied date as MM-dd-yyyy, then five long
 * counters as text, then an optional info XML fragment as child elements, and the usages count
 * last. The element-name constants are also used by UsageRestrictionUnmarshaller, so the names
 * written here and the names read there must stay the same.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class UsageRestrictionMarshaller extends MarshallerBase implements Marshaller {

    /**
     * Also the dispatch key RestrictionUnmarshaller uses to pick the usage restriction
     * unmarshaller.
     */
    public static final String ROOT_ELEMENT = "usage_restriction";
    public static final String ID_ATTRIBUTE = "id";
    public static final String INFO_ELEMENT = "info";
    public static final String START_DATE_ELEMENT = "start_date";
    public static final String LAST_APPLIED_DATE_ELEMENT = "last_applied_date";
    public static final String LIMIT_ELEMENT = "limit";
    public static final String ROLLOVER_DURATION_ELEMENT = "rollover_duration";
    public static final String ROLLOVER_AMOUNT_ELEMENT = "rollover_amount";
    public static final String WARNING_AMOUNT_ELEMENT = "warning_amount";
    public static final String GRACE_AMOUNT_ELEMENT = "grace_amount";
    public static final String USAGES_ELEMENT = "usages";
    
    /**
     * Marshall an UsageRestriction to an XML 
     * 
     * @param object object to be marhalled
     * @param parent node to be used as parent
     * @exception LicenseMarshallException if the info content cannot be parsed as XML
     */
    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        assert(object instanceof UsageRestriction);
        UsageRestriction restriction = (UsageRestriction) object;
        
        // The parent must be an Element because of this cast. The id attribute goes on the new
        // usage_restriction element.
        Element restrictionElement = addElement((Element) parent, ROOT_ELEMENT, null);
        restrictionElement.addAttribute(ID_ATTRIBUTE, restriction.getId());
        
        // Start date
        DateFormat startDateFormat = new SimpleDateFormat("MM-dd-yyyy");
        // The start date is formatted without a null check, unlike the last applied date. The
        // format keeps only month, day and year, so a time of day is lost and reads back as
        // midnight of that day.
        addElement(restrictionElement, START_DATE_ELEMENT, startDateFormat.format(restriction.getStartDate()));
        // The last applied date is kept as for expiration restrictions, once one has been set.
        if (restriction.getLastAppliedDate() != null) {
            // The element is written only when a date is set. The unmarshaller reads its absence
            // as "never applied".
            addElement(restrictionElement, LAST_APPLIED_DATE_ELEMENT, startDateFormat.format(restriction.getLastAppliedDate()));
        }
        
        // Limit
        addElement(restrictionElement, LIMIT_ELEMENT, Long.toString(restriction.getLimit()));
        
        // Rollover duration
        addElement(restrictionElement, ROLLOVER_DURATION_ELEMENT, Long.toString(restriction.getRolloverDuration()));
        
        // Rollover amount
        addElement(restrictionElement, ROLLOVER_AMOUNT_ELEMENT, Long.toString(restriction.getRolloverAmount()));
        
        // Warning amount
        addElement(restrictionElement, WARNING_AMOUNT_ELEMENT, Long.toString(restriction.getWarningAmount()));
        
        // Grace amount
        addElement(restrictionElement, GRACE_AMOUNT_ELEMENT, Long.toString(restriction.getGraceAmount()));
        
        // Add xml content
        if (restriction.getInfo() != null) {
            Document infoDocument;
            try {
                // Wrapping the stored text in an info tag lets it hold several top-level elements
                // and still parse as one document. Text that is not well-formed XML raises
                // DocumentException, which is rethrown below.
                infoDocument = parseXML("<" + INFO_ELEMENT + "> " + restriction.getInfo() + "</" + INFO_ELEMENT + ">");
                 
                // The info element is added only after the parse succeeds. The elements written
                // before it stay in the parent if parsing fails.
                Element infoElement = addElement(restrictionElement, INFO_ELEMENT, null);
                // selectNodes("*") copies only child elements. Loose text at the top level of the
                // info string is not written.
                infoElement.setContent(infoDocument.getRootElement().selectNodes("*"));
            } catch (DocumentException e) {
                throw new LicenseMarshallException(e);
            }
        }
        
        // Usages
        addElement(restrictionElement, USAGES_ELEMENT, Long.toString(restriction.getUsages()));
    }

}
