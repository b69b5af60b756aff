/*
 * A mutable bean that holds a name, a product name and eight lists of views, modules and script
 * URLs. Each list starts empty, and ProductGroupView's constructor copies them into a group, using
 * productName as the group name. The setters store the list they are given, so passing null
 * replaces the empty default with null. ProductGroupView's add methods skip a null collection, so
 * such a list simply adds nothing there.
 */
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The web views of a product, as a web archive's META-INF/webview.json describes them. A list that
 * the JSON omits is empty.
 */
public class WebViewRegistration implements Serializable {
    private String name;
    /**
     * Becomes the name of the ProductGroupView built from this registration.
     */
    private String productName;
    /**
     * The empty default makes an omitted list read as empty rather than null, until a setter
     * overwrites it.
     */
    private List<ServiceView> serviceViews = new ArrayList<>();
    /**
     * Metadata, tool, database resource and file server views are held as plain objects.
     * ProductGroupView tells them apart only by equals.
     */
    private List<Object> metadataViews = new ArrayList<>();
    private List<Object> toolViews = new ArrayList<>();
    private List<Object> databaseResourceViews = new ArrayList<>();
    private List<Object> fileServerViews = new ArrayList<>();
    private List<String> ngModules = new ArrayList<>();
    private List<String> javascriptUrls = new ArrayList<>();
    private List<String> javascriptModules = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it show here.
     */
    public List<ServiceView> getServiceViews() {
        return serviceViews;
    }

    public void setServiceViews(List<ServiceView> serviceViews) {
        this.serviceViews = serviceViews;
    }

    public List<Object> getMetadataViews() {
        return metadataViews;
    }

    public void setMetadataViews(List<Object> metadataViews) {
        this.metadataViews = metadataViews;
    }

    public List<Object> getToolViews() {
        return toolViews;
    }

    public void setToolViews(List<Object> toolViews) {
        this.toolViews = toolViews;
    }

    public List<Object> getDatabaseResourceViews() {
        return databaseResourceViews;
    }

    public void setDatabaseResourceViews(List<Object> databaseResourceViews) {
        this.databaseResourceViews = databaseResourceViews;
    }

    public List<Object> getFileServerViews() {
        return fileServerViews;
    }

    public void setFileServerViews(List<Object> fileServerViews) {
        this.fileServerViews = fileServerViews;
    }

    public List<String> getNgModules() {
        return ngModules;
    }

    public void setNgModules(List<String> ngModules) {
        this.ngModules = ngModules;
    }

    public List<String> getJavascriptUrls() {
        return javascriptUrls;
    }

    public void setJavascriptUrls(List<String> javascriptUrls) {
        this.javascriptUrls = javascriptUrls;
    }

    public List<String> getJavascriptModules() {
        return javascriptModules;
    }

    public void setJavascriptModules(List<String> javascriptModules) {
        this.javascriptModules = javascriptModules;
    }
}
