/*
 * Gathers the views of a product group into lists that each refuse an entry already present.
 * Service views are keyed by service name: addServiceView keeps an existing entry, while
 * addServiceViews replaces it and moves the new view to the end of the list. Every other list
 * fills through addAll, which ignores a null collection and skips items that are already there by
 * equals. The getters hand out the live lists, so changes made through them show here and bypass
 * these checks.
 */
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The views of a product group: its services, metadata, tool, database resource and file server
 * views, the client modules and scripts they need and the URLs of their translations. Nothing is
 * held twice.
 */
public class ProductGroupView implements Serializable {
    private final String name;
    private final String label;
    private final List<ServiceView> serviceViews = new ArrayList<>();
    private final List<Object> metadataViews = new ArrayList<>();
    private final List<Object> toolViews = new ArrayList<>();
    private final List<Object> databaseResourceViews = new ArrayList<>();
    private final List<Object> fileServerViews = new ArrayList<>();
    private final List<String> ngModules = new ArrayList<>();
    private final List<String> javascriptUrls = new ArrayList<>();
    private final List<String> javascriptModules = new ArrayList<>();
    private final List<String> translationUrls = new ArrayList<>();

    public ProductGroupView(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /**
     * Takes the group name from the registration's product name and leaves the label null and the
     * translation URLs empty. The registration's lists are read item by item into this object's
     * own lists, but the items themselves are shared.
     */
    public ProductGroupView(WebViewRegistration webView) {
        this(webView.getProductName(), null);
        addServiceViews(webView.getServiceViews());
        addMetadataViews(webView.getMetadataViews());
        addToolViews(webView.getToolViews());
        addDatabaseResourceViews(webView.getDatabaseResourceViews());
        addFileServerViews(webView.getFileServerViews());
        addNgModules(webView.getNgModules());
        addJavascriptUrls(webView.getJavascriptUrls());
        addJavascriptModules(webView.getJavascriptModules());
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public List<ServiceView> getServiceViews() {
        return serviceViews;
    }

    /**
     * Linear scan that returns the first view whose service name equals the argument, or null if
     * none does.
     */
    public ServiceView getServiceView(String serviceName) {
        for (ServiceView view : serviceViews) {
            if (view.getServiceName().equals(serviceName)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Keeps an existing view as it is, e.g. addServiceView("geo", "A") followed by
     * addServiceView("geo", "B") leaves the label "A" and returns that first view.
     */
    public ServiceView addServiceView(String serviceName, String serviceLabel) {
        ServiceView view = getServiceView(serviceName);
        if (view == null) {
            view = new ServiceView(serviceName, serviceLabel);
            serviceViews.add(view);
        }
        return view;
    }

    /**
     * Each incoming view first evicts any held view of the same name, so the last view with a
     * given name wins, including between two views inside one collection.
     */
    public void addServiceViews(Collection<ServiceView> views) {
        if (views != null) {
            for (ServiceView view : views) {
                removeServiceView(view.getServiceName());
                serviceViews.add(view);
            }
        }
    }

    public void removeServiceView(String serviceName) {
        // removeIf drops every matching entry, not just the first one.
        serviceViews.removeIf(view -> view.getServiceName().equals(serviceName));
    }

    public List<Object> getMetadataViews() {
        return metadataViews;
    }

    public void addMetadataViews(Collection<?> views) {
        addAll(metadataViews, views);
    }

    public List<Object> getToolViews() {
        return toolViews;
    }

    public void addToolViews(Collection<?> views) {
        addAll(toolViews, views);
    }

    public List<Object> getDatabaseResourceViews() {
        return databaseResourceViews;
    }

    public void addDatabaseResourceViews(Collection<?> views) {
        addAll(databaseResourceViews, views);
    }

    public List<Object> getFileServerViews() {
        return fileServerViews;
    }

    public void addFileServerViews(Collection<?> views) {
        addAll(fileServerViews, views);
    }

    public List<String> getNgModules() {
        return ngModules;
    }

    public void addNgModules(Collection<String> modules) {
        addAll(ngModules, modules);
    }

    public List<String> getJavascriptUrls() {
        return javascriptUrls;
    }

    public void addJavascriptUrls(Collection<String> urls) {
        addAll(javascriptUrls, urls);
    }

    public List<String> getJavascriptModules() {
        return javascriptModules;
    }

    public void addJavascriptModules(Collection<String> modules) {
        addAll(javascriptModules, modules);
    }

    public Collection<String> getTranslationUrls() {
        return translationUrls;
    }

    /**
     * contains uses equals, so adding the same URL text twice keeps a single entry.
     */
    public void addTranslationUrl(String url) {
        if (!translationUrls.contains(url)) {
            translationUrls.add(url);
        }
    }

    public void removeTranslationUrl(String url) {
        // Removes the first equal entry, which is the only one, since addTranslationUrl never
        // stores a duplicate.
        translationUrls.remove(url);
    }

    /**
     * Checks each item with contains against the whole list, so adding m items to n entries costs
     * about n times m comparisons. A null item is stored at most once.
     */
    private static <T> void addAll(List<T> list, Collection<? extends T> items) {
        if (items != null) {
            for (T item : items) {
                if (!list.contains(item)) {
                    list.add(item);
                }
            }
        }
    }
}
