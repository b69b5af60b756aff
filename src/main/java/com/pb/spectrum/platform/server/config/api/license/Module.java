/*
 * A licensed module with a name, a free-form info text and its features, kept in the order
 * addFeature receives them; License.getFeature searches this list.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A licensed module and its features.
 */
public class Module implements Serializable {
    private String name;
    private String info;
    /**
     * Returned as is by getFeatures, so edits made through it change the module.
     */
    private List<Feature> features = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void addFeature(Feature feature) {
        features.add(feature);
    }
}
