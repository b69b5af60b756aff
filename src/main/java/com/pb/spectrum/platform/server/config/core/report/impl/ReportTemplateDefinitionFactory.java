/*
 * Reads a report template from a stream, keeps its raw bytes, parses them as XML and takes the
 * root element's name attribute as the template name. The result is an imported template
 * definition holding that name and the exact bytes read. Any failure while reading, parsing or
 * finding the name is reported as a ReportConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.report.impl;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class ReportTemplateDefinitionFactory
{

    private static final String NAME = "name";

    public ReportTemplateDefinition create(InputStream inputStream) throws ReportConfigurationException {
        try {
            // The stream is buffered fully so the same bytes can be parsed here and also stored
            // unchanged in the returned definition.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, baos);
            byte[] template = baos.toByteArray();
            Document document = XMLUtil.createDocument(new ByteArrayInputStream(template));
            String name = XMLUtil.getAttribute(document.getDocumentElement(), NAME);
            // A template whose root element gives no name is rejected.
            if (name == null) {
                throw new ReportConfigurationException("Unable to read name from Jasper Report file");
            }
            return new ReportTemplateDefinition(name, template, ReportType.Imported);
        } catch (Exception ex) {
            // The exception from the name check is also caught here, so it reaches the caller
            // wrapped as the cause of a new ReportConfigurationException.
            throw new ReportConfigurationException(ex);
        }
    }

}
