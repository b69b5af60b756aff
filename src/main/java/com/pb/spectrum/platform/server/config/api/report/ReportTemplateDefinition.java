/*
 * A persisted report template node whose key is the template's name.
 */
package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A stored report template, known by its name.
 */
@NodeEntity(name = "platform_ReportTemplate")
public class ReportTemplateDefinition implements Serializable {
    @Id
    private String id;
    private byte[] template;
    private ReportType type;

    public ReportTemplateDefinition(String name, byte[] template, ReportType type) {
        this.id = name;
        this.template = template;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public byte[] getTemplate() {
        return template;
    }

    public ReportType getType() {
        return type;
    }
}
