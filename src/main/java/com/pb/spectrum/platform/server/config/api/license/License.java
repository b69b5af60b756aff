/*
 * The root of the license tree: a license holds modules, each module holds features, each feature
 * holds modes and each mode its restrictions. Besides host details such as OS type, host name and
 * CPU limit, it offers getFeature, which walks the modules and their features in list order to
 * find a feature by id.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The license: its modules, their features and modes, and the restrictions on the modes.
 */
public class License implements Serializable {
    /**
     * A constant version string; nothing here copies it into the version field, which is set
     * separately.
     */
    public static final String LICENSE_VERSION = "1.0";

    private String name;
    private String creationDate;
    private String version;
    private String osType;
    private String hostName;
    /**
     * Starts at -1 and keeps that value unless setCpuLimit changes it.
     */
    private int cpuLimit = -1;
    private String info;
    private List<Module> modules = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(int cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Module> getModules() {
        return modules;
    }

    public void addModule(Module module) {
        modules.add(module);
    }

    /** The feature with this id in any module, or null. */
    public Feature getFeature(String featureId) {
        for (Module module : modules) {
            for (Feature feature : module.getFeatures()) {
                // A null featureId matches nothing, and the first match in module-then-feature
                // order wins, so a duplicate id in a later module is never returned. Example:
                // modules A[f1] and B[f1] give A's f1.
                if (featureId != null && featureId.equals(feature.getId())) {
                    return feature;
                }
            }
        }
        // Also reached when there are no modules or no feature carries the id.
        return null;
    }
}
