/*
 * Identifies a view resource by three immutable strings. equals and hashCode both work on the
 * joined string from toUrl, so two resources are the same key exactly when their URLs match.
 */
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;

/**
 * A view resource of a product archive (e.g. a translation bundle), known by
 * {@code location/productGroup/product}.
 */
public class CarViewResource implements Serializable {
    private final String location;
    private final String productGroup;
    private final String product;

    public CarViewResource(String location, String productGroup, String product) {
        this.location = location;
        this.productGroup = productGroup;
        this.product = product;
    }

    public String getLocation() {
        return location;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public String getProduct() {
        return product;
    }

    public String toUrl() {
        // A null part appears as "null", e.g. ("i18n", "grp", null) gives "i18n/grp/null".
        return location + "/" + productGroup + "/" + product;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only the joined text, so ("a/b", "c", "d") and ("a", "b/c", "d") are
        // equal, since both give "a/b/c/d".
        return o instanceof CarViewResource && toUrl().equals(((CarViewResource) o).toUrl());
    }

    @Override
    public int hashCode() {
        // Uses the same string as equals, which keeps equal resources in the same hash bucket.
        return toUrl().hashCode();
    }
}
