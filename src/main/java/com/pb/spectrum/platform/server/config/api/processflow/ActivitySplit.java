package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

/**
 * How an activity passes control to the activities after it.
 */
public class ActivitySplit implements Serializable {
    private String splitType;

    public String getSplitType() {
        return splitType;
    }

    public void setSplitType(String splitType) {
        this.splitType = splitType;
    }
}
