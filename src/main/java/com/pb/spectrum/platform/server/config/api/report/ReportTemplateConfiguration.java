package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

/**
 * A report template as the report runtime registers it: its name, type and template.
 */
public class ReportTemplateConfiguration implements Serializable {
    private final String name;
    private final ReportType type;
    private final byte[] template;

    public ReportTemplateConfiguration(String name, ReportType type, byte[] template) {
        this.name = name;
        this.type = type;
        this.template = template;
    }

    public String getName() {
        return name;
    }

    public ReportType getType() {
        return type;
    }

    public byte[] getTemplate() {
        return template;
    }
}
