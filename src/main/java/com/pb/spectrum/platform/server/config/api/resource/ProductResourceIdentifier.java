/*
 * An immutable key that names a DB resource by product, module and name, with matching equals and
 * hashCode so it can serve as a hash key.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a DB resource: product, module and resource name.
 */
public class ProductResourceIdentifier implements Serializable {
    private final String product;
    private final String module;
    private final String name;

    public ProductResourceIdentifier(String product, String module, String name) {
        this.product = product;
        this.module = module;
        this.name = name;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    /**
     * All three parts must match, with null equal to null; hashCode covers the same three parts.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProductResourceIdentifier)) {
            return false;
        }
        ProductResourceIdentifier other = (ProductResourceIdentifier) o;
        return Objects.equals(product, other.product) && Objects.equals(module, other.module)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, module, name);
    }

    /**
     * Joins the parts with colons: product "p", module "m" and name "db" give "p:m:db". A null
     * part prints as "null".
     */
    @Override
    public String toString() {
        return product + ":" + module + ":" + name;
    }
}
