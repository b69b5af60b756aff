package com.pb.spectrum.platform.server.config.core.webview.impl;

import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceView;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registrations for the product groups
 */
public class ProductGroupViewRegistrations {
    /**
     * Group keys map to i18n label keys of the form PRODUCT_GROUP_NAMESPACE + converted name +
     * LABEL; see convertName for an example.
     */
    public static final String PRODUCT_GROUP_NAMESPACE = "pb.products.";
    public static final String LABEL = ".label";

    /**
     * Keyed by product group name. A plain HashMap, so this class does no locking of its own.
     */
    private Map<String, ProductGroupView> productViews;

    /**
     * Constructs a new ProductGroupViewRegistrations
     */
    public ProductGroupViewRegistrations() {
        this.productViews = new HashMap<>();
    }

    /**
     * Get the product view for the given name;
     * if not found, it is added
     *
     * @param productGroupName name of the product group
     * @return the ProductGroupView
     */
    public ProductGroupView getProductView(String productGroupName) {
        if (productGroupName == null) {
            productGroupName = "Other Services";
        }

        ProductGroupView productGroupView = productViews.get(productGroupName);
        if (productGroupView == null) {
            productGroupView = addProductView(productGroupName);
        }

        return productGroupView;
    }

    /**
     * Add a product by name and label
     *
     * @param productName name of the product
     * @param productLabel i18n label for the product
     * @return the ProductGroupView
     */
    public ProductGroupView addProductView(String productName, String productLabel) {
        ProductGroupView productView = productViews.get(productName);
        if (productView != null) {
            return productView;
        }

        productView = new ProductGroupView(productName, productLabel);
        productViews.put(productName, productView);
        return productView;
    }

    /**
     * Add a product by just name
     *
     * @param productName name of the product
     * @return the ProductGroupView
     */
    public ProductGroupView addProductView(String productName) {
        productName = productName != null ? productName : "Other Services";
        // For example, "Sales Tools" gives the label key "pb.products.salestools.label".
        return addProductView(productName, PRODUCT_GROUP_NAMESPACE + convertName(productName) + LABEL);
    }

    /**
     * Add a product using a WebViewRegistration
     *
     * @param webView the WebViewRegistration instance
     * @return the ProductGroupView
     */
    public ProductGroupView addProductView(WebViewRegistration webView) {
        ProductGroupView productView = productViews.get(webView.getProductName());

        if (productView == null) {
            productView = new ProductGroupView(webView);
            productViews.put(webView.getProductName(), productView);
        } else {
            productView.addServiceViews(webView.getServiceViews());
            productView.addMetadataViews(webView.getMetadataViews());
            productView.addToolViews(webView.getToolViews());
            productView.addDatabaseResourceViews(webView.getDatabaseResourceViews());
            productView.addFileServerViews(webView.getFileServerViews());
            productView.addNgModules(webView.getNgModules());
            productView.addJavascriptUrls(webView.getJavascriptUrls());
            productView.addJavascriptModules(webView.getJavascriptModules());
        }

        return productView;
    }

    /**
     * Remove a WebViewRegistration
     *
     * @param webView the WebViewRegistration to remove
     */
    public void removeProductView(WebViewRegistration webView) {
        // Looked up under the same key that addProductView used; a missing group is not created.
        ProductGroupView productGroupView = productViews.get(webView.getProductName());
        if (productGroupView == null) {
            return;
        }

        if (webView.getServiceViews() != null) {
            webView.getServiceViews().stream().forEach((view) -> productGroupView.removeServiceView(view.getServiceName()));
        }
        if (webView.getMetadataViews() != null) {
            webView.getMetadataViews().stream().forEach((view) -> productGroupView.getMetadataViews().remove(view));
        }
        if (webView.getToolViews() != null) {
            webView.getToolViews().stream().forEach((view) -> productGroupView.getToolViews().remove(view));
        }
        if (webView.getDatabaseResourceViews() != null) {
            webView.getDatabaseResourceViews().stream().forEach((view) -> productGroupView.getDatabaseResourceViews().remove(view));
        }
        if (webView.getFileServerViews() != null) {
            webView.getFileServerViews().stream().forEach((view) -> productGroupView.getFileServerViews().remove(view));
        }
        if (productGroupView.getNgModules() != null && webView.getNgModules() != null) {
            productGroupView.getNgModules().removeAll(webView.getNgModules());
        }
        if (productGroupView.getJavascriptUrls() != null && webView.getJavascriptUrls() != null) {
            productGroupView.getJavascriptUrls().removeAll(webView.getJavascriptUrls());
        }

        if (productGroupView.getJavascriptModules() != null && webView.getJavascriptModules() != null) {
            productGroupView.getJavascriptModules().removeAll(webView.getJavascriptModules());
        }
    }

    /**
     * Add a ServiceView by name
     *
     * @param productGroupName name of the product group to which the service belongs
     * @param serviceName name of the service
     * @return added ServiceView
     */
    public ServiceView addServiceView(String productGroupName, String serviceName) {
        ServiceView serviceView = getServiceView(serviceName);
        if (getServiceView(serviceName) != null) {
            return serviceView;
        }

        // generate i18n label for service
        productGroupName = productGroupName != null && !productGroupName.trim().isEmpty() ? productGroupName : "Other Services";
        ProductGroupView productView = getProductView(productGroupName);
        // For example, group "Sales Tools" and service "FindRecord" give
        // "pb.products.salestools.findrecord.label".
        return productView.addServiceView(serviceName,
                PRODUCT_GROUP_NAMESPACE + convertName(productGroupName) + "." + convertName(serviceName) + LABEL);
    }

    /**
     * Delete a ServiceView by name
     *
     * @param serviceName name of the service
     */
    public void removeServiceView(String serviceName) {
        for (ProductGroupView productView : productViews.values()) {
            ServiceView serviceView = productView.getServiceView(serviceName);
            if ((serviceView != null) &&
                (serviceView.getTemplate() == null) &&
                (serviceView.getTemplateUrl() == null)) {
                productView.removeServiceView(serviceName);
            }
        }
    }

    /**
     * Gets the product group views
     *
     * @return a collection of ProductGroupView
     */
    public Collection<ProductGroupView> getProductViews() {
        // This is the map's live values view, not a copy, so later registrations and removals show
        // through it.
        return this.productViews.values();
    }

    /**
     * Gets a service view by name
     *
     * @param serviceName name of the service
     * @return the ServiceView
     */
    private ServiceView getServiceView(String serviceName) {
        for (ProductGroupView productView : productViews.values()) {
            ServiceView serviceView = productView.getServiceView(serviceName);
            if (serviceView != null) {
                return serviceView;
            }
        }
        return null;
    }

    /**
     * Lower-cases the name and drops spaces only, so "Other Services" becomes "otherservices".
     */
    private String convertName(String name) {
        assert name != null : "Name cannot be null";
        return name.toLowerCase().replace(" ", "");
    }
}
