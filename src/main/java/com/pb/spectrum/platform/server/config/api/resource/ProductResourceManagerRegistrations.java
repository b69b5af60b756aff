/*
 * A registry of the products that own DB resources, keyed by product name in a concurrent map.
 * Adding a registration under an existing name replaces the old one. getModuleLabel resolves a
 * product and module pair to that module's label.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered products that own DB resources, by product name.
 */
public class ProductResourceManagerRegistrations implements Serializable {
    private final Map<String, ProductResourceManagerRegistration> products = new ConcurrentHashMap<>();

    public ProductResourceManagerRegistration getProductResourceManager(String product) {
        return products.get(product);
    }

    public void addProductResourceManager(ProductResourceManagerRegistration registration) {
        products.put(registration.getName(), registration);
    }

    public void removeProductResourceManager(String product) {
        products.remove(product);
    }

    /**
     * @throws ProductResourceConfigurationException if the product or its module is not registered
     */
    public String getModuleLabel(String product, String module) throws ProductResourceConfigurationException {
        // A null product is treated as not found rather than passed to the map, because
        // ConcurrentHashMap rejects a null key.
        ProductResourceManagerRegistration registration = product == null ? null : products.get(product);
        // Scans the product's modules by name, and the first match wins. A null module skips the
        // scan and also counts as not found.
        ProductResourceModuleRegistration moduleRegistration = registration == null || module == null
                ? null : registration.getModules().stream().filter(m -> m.getName().equals(module)).findFirst().orElse(null);
        // Any miss, whether of the product or the module, throws with both names in the message,
        // for example "Unknown module m of product p".
        if (moduleRegistration == null) {
            throw new ProductResourceConfigurationException("Unknown module " + module + " of product " + product);
        }
        return moduleRegistration.getLabel();
    }
}
