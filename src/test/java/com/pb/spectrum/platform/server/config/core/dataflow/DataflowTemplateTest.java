/*
 * Exercises template registration on the dataflow configuration manager through the platform MBean
 * server and through the Spring bean directly. A job dataflow is wrapped in an ImportedDataflow,
 * marshalled to XML and set on a template specification. The test registers the template over JMX
 * and checks that its name and vendor are visible. It then expects a second registration to be
 * refused and unregisters the template. Each JMX call is checked through the bean, or the other
 * way round, so both paths must reach the same manager state.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.DataflowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.ImportDataflowDefinitionMarshaller;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class DataflowTemplateTest extends ServerTestSupport {
    @Test
    public void registersAndUnregistersTemplates() throws Exception {
        loginAsAdmin();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName mbean = new ObjectName("com.pb.spectrum.platform.config:manager=DataflowConfigurationManager");
        DataflowConfigurationManagerImpl manager =
                bean("dataflowConfigurationManager", DataflowConfigurationManagerImpl.class);
        ImportedDataflow imported = new ImportedDataflow();
        imported.setDataflow(Dataflows.job("tpl-one"));
        DataflowTemplateSpecification specification = new DataflowTemplateSpecification();
        specification.setDataflowXML(new ImportDataflowDefinitionMarshaller().marshall(imported));
        specification.setVendor("acme");
        specification.setVersion("1.0");
        DataflowTemplateConfiguration template = new DataflowTemplateConfiguration();
        template.setDataflowTemplateSpecification(specification);
        // JMX picks the operation by name and parameter type names, and both register and
        // unregister take one DataflowTemplateConfiguration.
        String[] signature = {DataflowTemplateConfiguration.class.getName()};

        server.invoke(mbean, "register", new Object[] {template}, signature);
        // No name is set on the specification, so "tpl-one" can only come from the dataflow inside
        // the marshalled XML.
        assertTrue(((Set<?>) server.getAttribute(mbean, "TemplateNames")).contains("tpl-one"));
        assertEquals("acme", manager.getTemplate("tpl-one").getVendor());
        try {
            // The JMX registration is still in place, so registering the same template on the bean
            // must fail with a message containing "already deployed".
            manager.register(template);
            fail("registered twice");
        } catch (DataflowConfigurationException expected) {
            assertTrue(expected.getMessage().contains("already deployed"));
        }

        server.invoke(mbean, "unregister", new Object[] {template}, signature);
        assertFalse(manager.getTemplateNames().contains("tpl-one"));
    }
}
