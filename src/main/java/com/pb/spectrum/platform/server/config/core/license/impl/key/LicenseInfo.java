/*
 * Holds the license-wide fields that an "add" action carries. LicenseKeyProcessor copies each
 * non-null field onto the License and leaves the rest unchanged.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * The license-wide fields a license key sets; a null field is left as it is.
 */
public class LicenseInfo {
    private String name;
    private String version;
    private String osType;
    private String hostName;
    /**
     * Kept as text and parsed with Integer.parseInt when applied. A non-numeric value fails there
     * with NumberFormatException.
     */
    private String cpuLimit;
    private String info;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(String cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
