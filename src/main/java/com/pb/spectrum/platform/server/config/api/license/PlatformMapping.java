/*
 * JAXB binds a platformMapping XML root to this class by field access: each platform element
 * becomes a Platform entry pairing an operating system name with a license platform name.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps the operating system names (the os.name property) to the platform names a license's os_type
 * uses; read from platformMapping.xml.
 */
@XmlRootElement(name = "platformMapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class PlatformMapping implements Serializable {
    /**
     * Each repeated platform element is added to this list; with none, the list stays empty rather
     * than null.
     */
    @XmlElement(name = "platform")
    private List<Platform> platforms = new ArrayList<>();

    public List<Platform> getPlatforms() {
        return platforms;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Platform implements Serializable {
        /**
         * Both values come from XML attributes named after the fields, osName and osType; a
         * missing attribute leaves the field null.
         */
        @XmlAttribute
        private String osName;
        @XmlAttribute
        private String osType;

        public String getOsName() {
            return osName;
        }

        public String getOsType() {
            return osType;
        }
    }
}
