/*
 * Holds a dataflow template as XML text, along with its vendor, its version and a name-to-value
 * map of variable replacements.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataflowTemplateSpecification implements Serializable {
    private String dataflowXML;
    /**
     * Starts empty and has no setter, so entries are added through the getter. A key put twice
     * keeps only its last value.
     */
    private Map<String, String> variableReplacements = new HashMap<>();
    private String vendor;
    private String version;

    public String getDataflowXML() {
        return dataflowXML;
    }

    public void setDataflowXML(String dataflowXML) {
        this.dataflowXML = dataflowXML;
    }

    public Map<String, String> getVariableReplacements() {
        return variableReplacements;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
