/*
 * Parses XML bytes into a DOM document and runs ImportProcessFlowUnmarshaller on it, returning
 * only the flow and dropping the exposed flag; parse and format errors propagate as exceptions.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.io.ByteArrayInputStream;

/**
 * Reads a process flow from the bytes of its XML.
 */
public class ProcessFlowUnmarshaller {

    public ProcessFlowVersionDefinition unmarshal(byte[] xml) throws Exception {
        return new ImportProcessFlowUnmarshaller()
                .unmarshall(XMLUtil.createDocument(new ByteArrayInputStream(xml))).getProcessFlow();
    }
}
