/*
 * Rebuilds a UsageRestriction from a usage_restriction element, reading the element names the
 * marshaller writes. It parses dates as MM-dd-yyyy and reads the counters as longs. It brings back
 * the info child element as an XML string. Bad or missing dates do not fail the call: a missing
 * start date becomes the current time, and an unparsable one is left unset.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class UsageRestrictionUnmarshaller extends MarshallerBase implements Unmarshaller {

    /**
     * @see com.pb.spectrum.platform.server.config.core.license.impl.marshall.Unmarshaller#unmarshall(org.dom4j.Node,
     *      java.util.Map)
     */
    public Object unmarshall(Node node, Map context) throws LicenseMarshallException {
        Element restrictionElement = (Element) node;
        
        UsageRestriction restriction = new UsageRestriction();
        // The id is copied from the attribute as-is. RestrictionRefUnmarshaller later looks
        // restrictions up by this value.
        restriction.setId(restrictionElement.attributeValue(UsageRestrictionMarshaller.ID_ATTRIBUTE));
        
        // Start date
        String startDate = getNodeValue(restrictionElement, UsageRestrictionMarshaller.START_DATE_ELEMENT);
        // A null or empty start date defaults to now. A non-empty value that fails to parse is
        // skipped, so the start date stays at whatever UsageRestriction gives it by default.
        if (startDate != null && !startDate.equals("")) {
            try {
                DateFormat startDateFormat = new SimpleDateFormat("MM-dd-yyyy");
                restriction.setStartDate(startDateFormat.parse(startDate));    
            } catch (ParseException e) {
                // Ignore
            }
        } else {
            restriction.setStartDate(new Date());
        }
        
        String lastAppliedDate = getNodeValue(restrictionElement, UsageRestrictionMarshaller.LAST_APPLIED_DATE_ELEMENT);
        // Only a missing element leaves the last applied date unset. An empty or malformed value
        // throws ParseException, which is caught, so the date is also left unset.
        if (lastAppliedDate != null) {
            try {
                restriction.setLastAppliedDate(new SimpleDateFormat("MM-dd-yyyy").parse(lastAppliedDate));
            } catch (ParseException e) {
                // Ignore, as for the start date
            }
        }

        // Limit
        restriction.setLimit(getLongValue(restrictionElement, UsageRestrictionMarshaller.LIMIT_ELEMENT));
        
        // Rollover duration
        restriction.setRolloverDuration(getLongValue(restrictionElement, UsageRestrictionMarshaller.ROLLOVER_DURATION_ELEMENT));
        
        // Rollover amount
        restriction.setRolloverAmount(getLongValue(restrictionElement, UsageRestrictionMarshaller.ROLLOVER_AMOUNT_ELEMENT));
        
        // Warning amount
        restriction.setWarningAmount(getLongValue(restrictionElement, UsageRestrictionMarshaller.WARNING_AMOUNT_ELEMENT));
        
        // Grace amount
        restriction.setGraceAmount(getLongValue(restrictionElement, UsageRestrictionMarshaller.GRACE_AMOUNT_ELEMENT));
        
        // Info
        Element infoElement = (Element) getNode(restrictionElement, UsageRestrictionMarshaller.INFO_ELEMENT);
        if(infoElement != null ) {
            // Only the first child element of info is read back. If the marshaller wrote several
            // top-level elements, the rest are not kept in the info string.
            Element infoContentElement = (Element) infoElement.selectSingleNode("*");
            if (infoContentElement != null ) {
                // asXML serializes the child element with its own tags, which matches the fragment
                // form the marshaller parses.
                restriction.setInfo(infoContentElement.asXML());
            }
        }
 
        // Usages
        restriction.setUsages(getLongValue(restrictionElement, UsageRestrictionMarshaller.USAGES_ELEMENT));

        return restriction;
    }
}
