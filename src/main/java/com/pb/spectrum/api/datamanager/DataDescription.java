/*
 * Holds one product data set's description for Jackson, which fills the private fields directly
 * because field visibility is ANY and skips JSON properties it doesn't know. Only the directory
 * can be changed afterwards, through its setter. The other values stay as read.
 */
package com.pb.spectrum.api.datamanager;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A product data set, as its metadata.json describes it, and the directory it is deployed in.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataDescription implements Serializable {
    private String id;
    private String product;
    private String component;
    private String name;
    private String directory;

    public String getId() {
        return id;
    }

    public String getProduct() {
        return product;
    }

    public String getComponent() {
        return component;
    }

    public String getName() {
        return name;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }
}
