/*
 * Tests the report configuration manager from two sides: the platform JMX MBean, and the
 * implementation bean taken from the test support. Attribute writes made over JMX are checked
 * against the manager and against the persisted ManagerProperty row. A template file dropped into
 * the deploy scan directory is polled for until it is registered, then listed and removed over
 * JMX. A template that cannot compile must be refused and must not be stored. Each test starts
 * from an admin login in setUp.
 */
package com.pb.spectrum.platform.server.config.core.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.g1.dcg.server.scanner.ScanDirectory;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.manager.ManagerProperty;
import com.pb.spectrum.platform.server.config.core.manager.ManagerPropertyKey;
import com.pb.spectrum.platform.server.config.core.report.impl.ReportConfigurationManagerImpl;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

public class ReportConfigurationManagerTest extends ServerTestSupport {
    /**
     * The platform MBean server is shared by the whole JVM, so the manager's MBean must already be
     * registered there under the name built in setUp.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName mbean;
    private ReportConfigurationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        // Each test logs in as admin before it looks up beans or calls the manager, so those calls
        // run under that identity.
        loginAsAdmin();
        mbean = new ObjectName("com.pb.spectrum.platform.config:manager=ReportConfigurationManager");
        manager = bean("reportConfigurationManager", ReportConfigurationManagerImpl.class);
    }

    @Test
    public void systemReportOptionsAreSetAndStored() throws Exception {
        server.setAttribute(mbean, new Attribute("DefaultOutputFormat", "html"));
        // This attribute is read back only through the MBean; the value 5 is just something stored
        // and returned unchanged.
        server.setAttribute(mbean, new Attribute("ArchiveOutputFilenameTemplateBitmask", 5));
        assertEquals("html", manager.getSystemReportConfiguration().getDefaultOutputFormat());
        assertEquals(5, server.getAttribute(mbean, "ArchiveOutputFilenameTemplateBitmask"));
        // The setting is persisted under the composite key (reportManager, defaultOutputFormat).
        // Reading that row shows the setter wrote through to the entity manager and did not only
        // change memory.
        ManagerProperty stored = bean("entityManager", EntityManager.class)
            .find(ManagerProperty.class, new ManagerPropertyKey("reportManager", "defaultOutputFormat"));
        assertEquals("html", stored.getValue());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void templateFromDeployFolderIsRegisteredListedAndRemoved() throws Exception {
        File deploy = bean("deployScanDirectory", ScanDirectory.class).getDirectory();
        // The template is written beside the deploy folder and then moved in, so the scanner never
        // sees a partly written file.
        File staged = new File(deploy.getParentFile(), "rt-simple.jrxml");
        FileUtils.writeStringToFile(staged, template("rt-simple", "<staticText><reportElement x=\"0\" y=\"0\" "
            + "width=\"100\" height=\"20\"/><text><![CDATA[Hello]]></text></staticText>"), StandardCharsets.UTF_8);
        Files.move(staged.toPath(), new File(deploy, "rt-simple.jrxml").toPath());
        // Registration happens only when the scanner picks the file up, so this polls up to 100
        // times at 100 ms, about 10 seconds, and stops as soon as the template appears.
        for (int i = 0; i < 100 && manager.getReportTemplate("rt-simple") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("registered by the runtime", manager.getReportTemplate("rt-simple"));
        // The empty argument and signature arrays select the no-argument listReportTemplates
        // operation. The unchecked cast of its result is why the method carries @SuppressWarnings.
        Collection<ReportTemplateDefinition> listed = (Collection<ReportTemplateDefinition>) server.invoke(
            mbean, "listReportTemplates", new Object[0], new String[0]);
        // A template that arrived through the deploy folder must be typed Imported.
        // findFirst().get() throws if the id is missing from the listing.
        assertEquals(ReportType.Imported,
            listed.stream().filter(t -> t.getId().equals("rt-simple")).findFirst().get().getType());

        // The signature array names String, so the MBean server can resolve the one-argument
        // remove operation.
        server.invoke(mbean, "removeReportTemplate", new Object[] {"rt-simple"}, new String[] {String.class.getName()});
        assertNull(manager.getReportTemplate("rt-simple"));
        assertFalse(manager.listReportTemplates().stream().anyMatch(t -> t.getId().equals("rt-simple")));
        assertEquals("reportdata", manager.getDataSchema().getDatabase());
    }

    @Test
    public void templateThatDoesNotCompileIsRefused() throws Exception {
        // $F{missing} refers to a field the template never declares, so compiling this template
        // fails.
        byte[] bad = template("rt-bad", "<textField><reportElement x=\"0\" y=\"0\" width=\"100\" height=\"20\"/>"
            + "<textFieldExpression><![CDATA[$F{missing}]]></textFieldExpression></textField>")
            .getBytes(StandardCharsets.UTF_8);
        // addReportTemplate must throw ReportConfigurationException. Reaching fail means the
        // template was accepted.
        try {
            manager.addReportTemplate(new ReportTemplateDefinition("rt-bad", bad, ReportType.Imported));
            fail("refused template added");
        } catch (ReportConfigurationException expected) {
        }
        // A refused template must leave no entry behind in the listing.
        assertFalse("refused template stored", manager.listReportTemplates().stream().anyMatch(t -> t.getId().equals("rt-bad")));
    }

    /**
     * Builds a minimal JasperReports template that puts the given element in a single 20-high
     * title band. The column width follows from the margins: 595 − 20 − 20 = 555. The name is
     * concatenated without escaping, so it must not contain quotes.
     */
    private static String template(String name, String element) {
        return "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://jasperreports"
            + ".sourceforge.net/jasperreports http://jasperreports.sourceforge.net/xsd/jasperreport.xsd\""
            + " name=\"" + name + "\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\""
            + " rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\"><title><band height=\"20\">" + element
            + "</band></title></jasperReport>";
    }
}
