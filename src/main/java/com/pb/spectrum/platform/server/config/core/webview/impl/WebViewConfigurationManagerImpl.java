/*
 * Holds the web UI configuration for the server: product groups with their service views, whole
 * web view registrations, and per-product view files and translation resources from CAR
 * directories. Web views and services go into one shared ProductGroupViewRegistrations, while
 * three synchronized maps track registrations by name, CAR view resources by URL, and CAR
 * directories by product. The methods that change product groups are synchronized on this manager,
 * because the registrations object uses a plain HashMap. Service view details are built on demand
 * from stage metadata through the injected StageDescriptorProvider and
 * ServiceViewRegistrationBuilder, so both setters must be called before getServiceView.
 */
package com.pb.spectrum.platform.server.config.core.webview.impl;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.api.webview.RemoteServer;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationException;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName="com.pb.spectrum.platform.config:manager=WebViewConfigurationManager", description="Web View Configuration Manager")
public class WebViewConfigurationManagerImpl implements WebViewConfigurationProvider {
    private static final Logger logger = LoggerFactory.getLogger(WebViewConfigurationManagerImpl.class);

    /**
     * Prefix of the translation URLs that registerCarViewResources adds to product groups and that
     * the unregister methods remove.
     */
    public static final String VIEW_RESOURCE_URL = "services/rest/webview/resources/";

    private StageDescriptorProvider stageDescriptorProvider;

    private ServiceViewRegistrationBuilder serviceViewRegistrationBuilder;

    private ProductGroupViewRegistrations productGroupViewRegistrations = new ProductGroupViewRegistrations();

    /**
     * Keyed by registration name and kept so that unregisterWebView can find the whole
     * registration and subtract its views from its product group.
     */
    private Map<String, WebViewRegistration> webViews = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by CarViewResource.toUrl(), the same key that readResource(String) looks up.
     */
    private Map<String, CarViewResource> carViewResources = Collections.synchronizedMap(new HashMap<>());
    private Map<String, URL> carViews = Collections.synchronizedMap(new HashMap<>());

    /**
     * Set the stage descriptor provider
     *
     * @param stageDescriptorProvider the StageDescriptorProvider
     */
    public void setStageDescriptorProvider(StageDescriptorProvider stageDescriptorProvider) {
        this.stageDescriptorProvider = stageDescriptorProvider;
    }

    /**
     * Set the service view registration builder
     *
     * @param serviceViewRegistrationBuilder the ServiceViewRegistrationBuilder
     */
    public void setServiceViewRegistrationBuilder(ServiceViewRegistrationBuilder serviceViewRegistrationBuilder) {
        this.serviceViewRegistrationBuilder = serviceViewRegistrationBuilder;
    }

    @ManagedOperation(description = "Retrieve List of Service Views")
    @ManagedOperationParameters(value = { @ManagedOperationParameter(name = "name", description = "name of the service") })
    public ServiceViewRegistration getServiceView(String name)
        throws ServiceNotFoundConfigurationException, WebViewConfigurationException {
        ServiceViewRegistration serviceView;
        try {
            // Returns null when no stage has this name, which becomes
            // ServiceNotFoundConfigurationException below; metadata errors are wrapped as
            // WebViewConfigurationException.
            serviceView = buildServiceView(name);
        } catch (ProductResourceConfigurationException e) {
            throw new WebViewConfigurationException(e);
        }

        if (serviceView == null) {
            throw new ServiceNotFoundConfigurationException("Unable to find service: " + name);
        }
        return serviceView;
    }

    public InputStream readResource(String product, String path)
        throws IOException {
        // Only products added through registerCarView can be read; any other product gives
        // FileNotFoundException.
        URL url = carViews.get(product);
        if (url == null) {
            throw new FileNotFoundException(path);
        }

        // Prevent path traversal. Only allow access to files below the directory set for this product
        File carFileViewDirectory = new File(url.getFile());
        // The canonical form resolves relative parts, and the trailing slash separates the
        // directory from the appended "CAR-INF/views/" segment.
        String carFileViewPath = carFileViewDirectory.getCanonicalPath();
        if (!carFileViewPath.endsWith("/")) {
            carFileViewPath = carFileViewPath + "/";
        }
        String filename = carFileViewPath + "CAR-INF/views/" + path;
        // The check is made against the product directory itself, not the views subfolder:
        // "../../../x" climbs above the directory and is rejected, while "a/b.js" stays inside and
        // is opened.
        if (!new File(filename).toPath().normalize().startsWith(carFileViewDirectory.getCanonicalFile().toPath())) {
            throw new AccessDeniedException("Unable to access file outside of car file: " + filename);
        }

        File file = new File(filename);
        return new FileInputStream(file);
    }

    /**
     * Get product group view
     * @return collection of product group view instances
     */
    @ManagedAttribute(description = "Retrieve List of Product Group Views")
    @SystemMethod
    public Collection<ProductGroupView> getProductViews() {
        // A copy: the live values view of the map cannot be sent to a remote JMX client.
        return new ArrayList<>(productGroupViewRegistrations.getProductViews());
    }

    /**
     * Get ProductGroupView by name
     *
     * @param productGroup the product group to find
     * @return ProductGroupView
     */
    public ProductGroupView getProductGroupView(String productGroup) {
        // An unknown name creates an empty group with a generated label, and null maps to "Other
        // Services", so this never returns null.
        return productGroupViewRegistrations.getProductView(productGroup);
    }

    @Override
    public synchronized void registerWebView(WebViewRegistration webView) {
        if (webView == null) {
            return;
        }
        // A second registration with the same name replaces the stored one here, while
        // addProductView merges its views into the existing group.
        webViews.put(webView.getName(), webView);
        productGroupViewRegistrations.addProductView(webView);
    }

    @Override
    public synchronized void unregisterWebView(String webViewName) {
        if (webViewName == null) {
            return;
        }
        // Only a registration that is still stored is subtracted from its group; unknown names are
        // ignored.
        WebViewRegistration webView = webViews.remove(webViewName);
        if (webView != null) {
            productGroupViewRegistrations.removeProductView(webView);
        }
    }

    @Override
    public synchronized void registerService(String productGroup, String serviceName) {
        // Does nothing if any group already has a service with this name; a blank or null group
        // falls back to "Other Services".
        productGroupViewRegistrations.addServiceView(productGroup, serviceName);
    }

    @Override
    public synchronized void unregisterService(String serviceName) {
        // Removes the service from every group, but only where its view has neither a template nor
        // a template URL.
        productGroupViewRegistrations.removeServiceView(serviceName);
    }

    /**
     * Serves the views of a product from its unpacked CAR directory (see readResource).
     */
    public void registerCarView(String product, URL carDirectory) {
        // Unlike the methods that change product groups, this is not synchronized; the
        // synchronized map guards this put and the remove below.
        carViews.put(product, carDirectory);
    }

    public void unregisterCarView(String product) {
        carViews.remove(product);
    }

    public synchronized void registerCarViewResources(Set<CarViewResource> resources) {
        for (CarViewResource resource : resources) {
            // Creates the group when it is absent. The contains check keeps one translation URL
            // per location, group and product, even when several resources share it.
            ProductGroupView productGroupView = productGroupViewRegistrations.getProductView(resource.getProductGroup());
            String url = VIEW_RESOURCE_URL + resource.getLocation() + "/" + resource.getProductGroup() + "/" + resource.getProduct();
            if (!productGroupView.getTranslationUrls().contains(url)) {
                productGroupView.addTranslationUrl(url);
            }
            // A resource with the same toUrl() replaces the earlier one.
            carViewResources.put(resource.toUrl(), resource);
        }
    }

    public synchronized void unregisterCarViewResourcesByProduct(String product) {
        // Get a copy of the resources
        Set<CarViewResource> resources = new HashSet<>(carViewResources.values());
        resources.stream().filter((resource) -> resource.getProduct().equals(product)).forEach((resource) -> {
            carViewResources.remove(resource.toUrl());
            ProductGroupView productGroupView = productGroupViewRegistrations.getProductView(resource.getProductGroup());
            // The URL removed here is built from toUrl(), while the one added in
            // registerCarViewResources is built from location, group and product.
            productGroupView.removeTranslationUrl(VIEW_RESOURCE_URL + resource.toUrl());
        });
    }

    public synchronized void unregisterCarViewResourcesByLocation(String location) {
        // Get a copy of the resources
        Set<CarViewResource> resources = new HashSet<>(carViewResources.values());
        // Same steps as the removal by product, but filtered on location.
        resources.stream().filter((resource) -> resource.getLocation().equals(location)).forEach((resource) -> {
            carViewResources.remove(resource.toUrl());
            ProductGroupView productGroupView = productGroupViewRegistrations.getProductView(resource.getProductGroup());
            productGroupView.removeTranslationUrl(VIEW_RESOURCE_URL + resource.toUrl());
        });
    }

    public CarViewResource readResource(String path) {
        // Returns null when nothing is registered under this key.
        return carViewResources.get(path);
    }

    public Set<CarViewResource> listCarViewResources() {
        // Returns a copy, so callers can iterate while resources are registered or removed.
        return new HashSet<>(carViewResources.values());
    }

    private ServiceViewRegistration buildServiceView(String name) throws ProductResourceConfigurationException {
        StageMetadata stageMetadata = stageDescriptorProvider.getStage(name);
        if (stageMetadata == null) {
            return null;
        }

        String stageName = stageMetadata.getName();
        // Each stage server is reduced to its id and name for the view.
        List<RemoteServer> remoteServers = stageDescriptorProvider.getStageServers(stageName).stream()
                .map((server) -> new RemoteServer(server.getId(), server.getName()))
                .collect(Collectors.toList());

        StageInterface stageInterface = stageMetadata.getStageInterface();

        return serviceViewRegistrationBuilder.build(stageName, stageInterface, remoteServers);
    }
}
