/*
 * Describes a data source by an id and a URL that is kept as a plain string.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.DataSourceLocation;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A data source given by a URL (a file, for example).
 */
public class StreamDataSourceLocation implements DataSourceLocation, Serializable {
    private String id;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Parses the stored string on each call. An unparsable value only throws MalformedURLException
     * here, because setUrl does not check what it is given.
     */
    public URL url() throws MalformedURLException {
        return new URL(url);
    }
}
