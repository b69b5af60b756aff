/*
 * Turns a License object graph into license XML with dom4j. The string entry point creates an
 * empty Document, fills it through the tree-building overload, and pretty-prints the result. The
 * tree builder writes the header fields, then the optional OS type, host name, CPU limit and info
 * fragment. It hands each module to a shared ModuleMarshaller under a modules element.
 * Restrictions are gathered from every mode of every feature, deduplicated, and written once under
 * a sibling restrictions element by a RestrictionMarshaller, which dispatches on the restriction's
 * class.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class LicenseMarshaller extends MarshallerBase implements Marshaller {

    public static final String ROOT_ELEMENT = "license";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String NAME_ELEMENT = "name";
    public static final String CREATION_DATE_ELEMENT = "creation_date";
    public static final String VERSION_ELEMENT = "version";
    public static final String OS_TYPE_ELEMENT = "os_type";
    public static final String HOST_NAME_ELEMENT = "host_name";
    public static final String CPU_LIMIT_ELEMENT = "cpu_limit";
    public static final String INFO_ELEMENT = "info";
    public static final String MODULES_ELEMENT = "modules";
    public static final String RESTRICTIONS_ELEMENT = "restrictions";

    /**
     * These are static, so one module marshaller and one restriction marshaller serve every
     * LicenseMarshaller instance and every call.
     */
    private static Marshaller moduleMarshaller = new ModuleMarshaller();
    private static Marshaller restrictionMarshaller = new RestrictionMarshaller();
    private static final Log log = LogFactory.getLog(LicenseMarshaller.class);

    /**
     * Converts the license to a pretty-printed XML string.
     *
     * @return String containing the generated license XML
     */
    public String marshall(License license) throws LicenseMarshallException {
        try {
            // A fresh Document with no root is needed, because the tree overload casts its parent
            // to Document and adds the license root to it.
            Document licenseDocument = DocumentHelper.createDocument();
            marshall(license, licenseDocument);
            StringWriter stringWriter = new StringWriter();
            XMLWriter xmlWriter = new XMLWriter(stringWriter, OutputFormat.createPrettyPrint());
            xmlWriter.write(licenseDocument);
            return stringWriter.toString();
        } catch (Exception e) {
            throw new LicenseMarshallException(e);
        }
    }


    /**
     * Converts a license to an XML tree.
     */
    public void marshall(Object object, Node parent) throws LicenseMarshallException {

        // The assert runs only when assertions are enabled; otherwise a non-License object fails
        // at the cast below with a ClassCastException.
        assert object instanceof License;

        License license = (License) object;
        // The parent must be a Document that has no root yet, since dom4j refuses to add a second
        // root element.
        Document licenseDocument = (Document) parent;
        Element licenseElement = licenseDocument.addElement(ROOT_ELEMENT);
        // The attribute always carries the current LICENSE_VERSION constant, while the version
        // element below carries the license's own version when it is set.
        licenseElement.addAttribute(VERSION_ATTRIBUTE, License.LICENSE_VERSION);
        addElement(licenseElement, NAME_ELEMENT, license.getName());
        // A null creation date still produces an element, but an empty one, because addElement
        // skips null text.
        addElement(licenseElement, CREATION_DATE_ELEMENT, license.getCreationDate());
        // A null version falls back to LICENSE_VERSION, so the version element is written in every
        // case.
        if (license.getVersion() != null) {
            addElement(licenseElement, VERSION_ELEMENT, license.getVersion());
        } else {
            addElement(licenseElement, VERSION_ELEMENT, License.LICENSE_VERSION);
        }


        // An empty string is treated like null and the element is left out; the unmarshaller
        // applies the same rule when reading back.
        if (license.getOsType() != null && !license.getOsType().equals("")) {
            addElement(licenseElement, OS_TYPE_ELEMENT, license.getOsType());
        }
        if (license.getHostName() != null && !license.getHostName().equals("")) {
            addElement(licenseElement, HOST_NAME_ELEMENT, license.getHostName());
        }

        // Only non-negative limits are written. For example, -1 is omitted and 0 is written as
        // "0", and a missing element reads back as -1.
        if (license.getCpuLimit() > -1) {
            addElement(licenseElement, CPU_LIMIT_ELEMENT, Integer.toString(license.getCpuLimit()));
        }

        if (license.getInfo() != null) {
            try {
                // The info string may hold several sibling elements, so it is wrapped in a
                // temporary info root to make it parseable. Only child elements are copied, so any
                // top-level text in the fragment is dropped. Malformed info fails the whole
                // marshall.
                Document infoDocument = parseXML("<info> " + license.getInfo() + "</info>");
                Element infoElement = addElement(licenseElement, INFO_ELEMENT, null);
                infoElement.setContent(infoDocument.getRootElement().selectNodes("*"));
            } catch (DocumentException e) {
                throw new LicenseMarshallException(e);
            }
        }
        List<Module> modules = license.getModules();
        // When the module list is null, neither modules nor restrictions is written; an empty list
        // writes both elements, empty.
        if (modules != null) {
            Element modulesElement = addElement(licenseElement, MODULES_ELEMENT, null);
            // Restrictions sit beside modules rather than inside them, so each distinct
            // restriction appears once however many modes use it.
            Element restrictionsElement = addElement(licenseElement, RESTRICTIONS_ELEMENT, null);

            for (Module module : license.getModules()) {
                moduleMarshaller.marshall(module, modulesElement);
            }
            marshallRestrictions(modules, restrictionsElement);
        }
    }


    /**
     * Walks modules, then features, then modes, collecting every restriction and skipping null
     * feature or restriction lists, then writes each distinct one under restrictionsParent.
     */
    private void marshallRestrictions(List<Module> modules, Element restrictionsParent) throws LicenseMarshallException {

        // Collect into a set so the same restriction is stored only once.
        HashSet<Restriction> restrictionSet = new HashSet<Restriction>();
        for (Module module : modules) {
            List<Feature> features = module.getFeatures();
            if (features != null) {
                for (Feature feature : features) {
                    for (Mode mode : feature.getModes()) {
                        List<Restriction> restrictions = mode.getRestrictions();
                        if (restrictions != null) {
                            for (Restriction restriction : restrictions) {
                                restrictionSet.add(restriction);
                            }
                        }
                    }
                }
            }
        }

        // HashSet order is unspecified, so the order of restriction elements can vary between
        // runs. Duplicates are detected through Restriction's equals and hashCode.
        for (Restriction restriction : restrictionSet) {
            if (log.isDebugEnabled()) {
                log.debug("Marshalling restriction: " + restriction);
            }
            restrictionMarshaller.marshall(restriction, restrictionsParent);
        }
    }
}
