/*
 * An immutable label paired with a list of version entries; both are set once in the constructor,
 * though the list passed in is kept by reference, so changes to it show through.
 */
package com.pb.spectrum.platform.server.config.api.platform;

import com.g1.dcg.component.VersionInfo;

import java.io.Serializable;
import java.util.List;

/**
 * A labelled group of version entries.
 */
public class VersionGroup implements Serializable {
    private final String label;
    private final List<VersionInfo> versionInfos;

    public VersionGroup(String label, List<VersionInfo> versionInfos) {
        this.label = label;
        this.versionInfos = versionInfos;
    }

    public String getLabel() {
        return label;
    }

    public List<VersionInfo> getVersionInfos() {
        return versionInfos;
    }
}
