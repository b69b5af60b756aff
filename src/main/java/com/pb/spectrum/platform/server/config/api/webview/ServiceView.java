/*
 * Holds one service's view as a mutable bean made of a service name, a label key and an optional
 * template text or template URL. ProductGroupView finds and replaces entries by serviceName, so
 * renaming a view that is already in a group changes which name that entry answers to.
 */
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;

/**
 * The view of a service in a product group: its label key and, when the product brings one, its
 * own template.
 */
public class ServiceView implements Serializable {
    private String serviceName;
    private String label;
    private String template;
    private String templateUrl;

    /**
     * Leaves all four fields null; the setters fill them in.
     */
    public ServiceView() {
    }

    /**
     * Leaves template and templateUrl null, so no template of the product's own is set.
     */
    public ServiceView(String serviceName, String label) {
        this.serviceName = serviceName;
        this.label = label;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }
}
