/*
 * Tests the license manager: the startup license, access control, key deployment, key processing,
 * feature disabling, usage updates, platform mapping and encrypted storage. install swaps the
 * license held in the license cache under key 1. Tests that call it keep the replaced license in
 * original, and the @After method puts that back. sample builds a small license in code, and KEY
 * is license-key XML whose actions add a module, a feature, modes and restrictions, then remove
 * one mode. Calls go through both the JMX MBean and the Spring bean, and where a change is made
 * the copy published to the in-memory runtime stub is checked too.
 */
package com.pb.spectrum.platform.server.config.core.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.PlatformMapping;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;
import com.pb.spectrum.platform.server.config.core.ConfigSystemUtils;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.deploy.licensekey.LicenseKeyDeployer;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseConfiguration;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseFieldConverter;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKey;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKeyProcessor;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseKeyUnmarshallerFactory;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseMarshaller;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.MarshallerBase;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryLicenseRuntime;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class LicenseConfigurationManagerTest extends ServerTestSupport {
    /**
     * Actions apply in order: add module Geo, feature F1 under it, modes Batch and Realtime under
     * F1, usage restriction U1 on Batch, a reference to U1 on Realtime, then removal of Realtime,
     * which leaves F1 with one mode.
     */
    private static final String KEY = "<license_key version=\"1.0\"><creation_date>01-01-2024</creation_date>"
        + "<key_duration>30</key_duration><actions>"
        + "<action type=\"add\"><module><name>Geo</name><features/></module></action>"
        + "<action type=\"add\"><feature id=\"F1\"><name>Geocode</name><enabled>true</enabled><modes/></feature>"
        + "<references><ref type=\"module\">Geo</ref></references></action>"
        + "<action type=\"add\"><mode><name>Batch</name><restrictions/></mode>"
        + "<references><ref type=\"module\">Geo</ref><ref type=\"feature\">F1</ref></references></action>"
        + "<action type=\"add\"><mode><name>Realtime</name><restrictions/></mode>"
        + "<references><ref type=\"module\">Geo</ref><ref type=\"feature\">F1</ref></references></action>"
        + "<action type=\"add\"><usage_restriction id=\"U1\"><start_date>01-01-2024</start_date><limit>100</limit>"
        + "<rollover_duration>0</rollover_duration><rollover_amount>0</rollover_amount><warning_amount>90</warning_amount>"
        + "<grace_amount>10</grace_amount><usages>0</usages></usage_restriction>"
        + "<references><ref type=\"module\">Geo</ref><ref type=\"feature\">F1</ref><ref type=\"mode\">Batch</ref></references></action>"
        + "<action type=\"add\"><restriction_ref>U1</restriction_ref>"
        + "<references><ref type=\"module\">Geo</ref><ref type=\"feature\">F1</ref><ref type=\"mode\">Realtime</ref></references></action>"
        + "<action type=\"remove\"><mode_ref>Realtime</mode_ref>"
        + "<references><ref type=\"module\">Geo</ref><ref type=\"feature\">F1</ref></references></action>"
        + "</actions></license_key>";

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private LicenseConfigurationManagerImpl manager;
    /**
     * Holds the license replaced by install in the current test; null when nothing was installed,
     * so restore leaves the cache alone.
     */
    private License original;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=LicenseConfigurationManager");
        manager = bean("licenseConfigurationManager", LicenseConfigurationManagerImpl.class);
    }

    @After
    public void restore() {
        if (original != null) {
            install(original);
        }
    }

    /** Stores the license as the server's, as an applied key would; returns the one it replaces. */
    @SuppressWarnings("unchecked")
    public static License install(License license) {
        // Locks entry 1 before reading it so the read, change and put act as one step; the finally
        // releases the lock even when put fails.
        EntityCache<String, LicenseConfiguration> cache = bean("licenseCache", EntityCache.class);
        LicenseConfiguration configuration = cache.lockAndGet("1");
        try {
            License old = configuration.getLicense();
            configuration.setLicense(license);
            // The changed configuration is written back with put rather than left as a change to
            // the fetched object.
            cache.put(configuration);
            return old;
        } finally {
            cache.unlock("1");
        }
    }

    /** Module Geo, feature F1 with mode Batch: usage restriction U1 (10 used of 100), expiry E1 in ten days. */
    public static License sample() {
        UsageRestriction usage = new UsageRestriction();
        usage.setId("U1");
        // Dates are the current time, so the restrictions start when the test runs.
        usage.setStartDate(new Date());
        usage.setLimit(100);
        usage.setUsages(10);
        ExpirationRestriction expiry = new ExpirationRestriction();
        expiry.setId("E1");
        expiry.setStartDate(new Date());
        expiry.setLastAppliedDate(new Date());
        expiry.setLimit(10);
        Mode mode = new Mode();
        mode.setName("Batch");
        // Usage is added first, so U1 is index 0 of Batch's restrictions, which
        // appliesTheUsageTheRuntimeReports reads.
        mode.addRestriction(usage);
        mode.addRestriction(expiry);
        Feature feature = new Feature();
        feature.setId("F1");
        feature.setName("Geocode");
        feature.setEnabled(true);
        feature.addMode(mode);
        Module module = new Module();
        module.setName("Geo");
        module.addFeature(feature);
        License license = new License();
        license.setName("sample");
        // The creation date is kept as the string form of the current Date.
        license.setCreationDate(new Date().toString());
        license.addModule(module);
        return license;
    }

    @Test
    public void showsTheLicenseStartCreated() throws Exception {
        License license = (License) server.getAttribute(name, "License");
        assertEquals("License Manager - Auto-generated license", license.getName());
        assertTrue(license.getModules().isEmpty());
        assertEquals(new LicenseMarshaller().marshall(license), server.getAttribute(name, "LicenseXML"));
    }

    @Test
    public void licenseReadWithoutPermissionIsDenied() throws Exception {
        // A user without roles must be refused before any license is returned.
        loginAsUserWithoutRoles("lic-reader");
        try {
            manager.getLicense();
            fail("license read without permission");
        } catch (AccessDeniedException expected) {
        }
    }

    @Test
    public void everyKeyIsRefusedAndArchivedAsFailure() throws Exception {
        // Writes KEY as UTF-8 to a temp file with a .key suffix, so the deployer below can be
        // given its URL.
        File key = File.createTempFile("site", ".key");
        Files.write(key.toPath(), KEY.getBytes("UTF-8"));
        URL url = key.toURI().toURL();
        try {
            // Even this well-formed key must be refused by the manager with a configuration
            // exception.
            manager.deployLicenseKey(url);
            fail("key applied without authentication");
        } catch (LicenseConfigurationException expected) {
        }
        // Creates the parent of the import error folder so the deployer can move the failed key
        // under it.
        new File(ConfigSystemUtils.IMPORT_ERROR_DIR).getParentFile().mkdirs();
        LicenseKeyDeployer deployer = bean("licenseKeyDeployer", LicenseKeyDeployer.class);
        // The deployer must accept the URL, so the failure below comes from deploying and not from
        // filtering.
        assertTrue(deployer.accepts(url));
        try {
            deployer.deploy(url);
            fail("key deployed without authentication");
        } catch (DeploymentException expected) {
        }
        // A failed key leaves its place and is kept under license-keys in the error folder with
        // suffix .1, e.g. site123.key becomes license-keys/site123.key.1, and the license still
        // has no modules.
        assertFalse(key.exists());
        assertTrue(new File(ConfigSystemUtils.IMPORT_ERROR_DIR, "license-keys/" + key.getName() + ".1").exists());
        assertTrue(manager.getLicense().getModules().isEmpty());
    }

    @Test
    public void appliesTheActionsOfAKeyRead() throws Exception {
        // Parses KEY and applies its actions to an empty license, with no manager or cache
        // involved.
        LicenseKey key = LicenseKeyUnmarshallerFactory.getUnmarshaller(MarshallerBase.createDocument(KEY)).unmarshall();
        License license = new License();
        new LicenseKeyProcessor().process(key, license);

        Feature feature = license.getFeature("F1");
        assertTrue(feature.isEnabled());
        // Realtime was added then removed, so only Batch is left, and U1 is its first restriction.
        assertEquals(1, feature.getModes().size());
        assertEquals("U1", feature.getModes().get(0).getRestrictions().get(0).getId());
    }

    @Test
    public void disablesAFeatureAndRefusesAnUnknownOne() throws Exception {
        // install returns the startup license, kept so restore can put it back.
        original = install(sample());
        server.invoke(name, "disableFeature", new Object[] {"F1"}, new String[] {String.class.getName()});
        assertFalse(manager.getLicense().getFeature("F1").isEnabled());
        // Disabling over JMX must change both the manager's license and the copy last published to
        // the runtime stub.
        assertFalse(bean("licenseRuntimePublisher", InMemoryLicenseRuntime.class).getPublished().getFeature("F1").isEnabled());
        try {
            // F9 is not in the sample, so disabling it must throw.
            manager.disableFeature("F9");
            fail("unknown feature disabled");
        } catch (LicenseConfigurationException expected) {
        }
    }

    @Test
    public void appliesTheUsageTheRuntimeReports() throws Exception {
        original = install(sample());
        // Read before the update so the changed timestamp can be checked.
        Date before = (Date) server.getAttribute(name, "LastUpdate");
        InMemoryLicenseRuntime runtime = bean("licenseRuntimePublisher", InMemoryLicenseRuntime.class);
        // The stub records 2 then 5 uses of U1, and the update must add them to the 10 already in
        // the sample: 10 + 2 + 5 = 17.
        runtime.use("U1", 2);
        runtime.use("U1", 5);
        server.invoke(name, "updateConfiguration", new Object[0], new String[0]);
        UsageRestriction usage = (UsageRestriction) manager.getLicense().getFeature("F1").getModes().get(0).getRestrictions().get(0);
        assertEquals(17, usage.getUsages());
        assertNotEquals(before, server.getAttribute(name, "LastUpdate"));
        // The new count must also be published back to the runtime.
        assertEquals(17, ((UsageRestriction) runtime.getPublished().getFeature("F1").getModes().get(0).getRestrictions().get(0)).getUsages());
    }

    @Test
    public void readsThePlatformMapping() throws Exception {
        PlatformMapping mapping = (PlatformMapping) server.getAttribute(name, "PlatformMapping");
        // Only the OS type of the first platform entry is checked.
        assertEquals("Linux", mapping.getPlatforms().get(0).getOsType());
    }

    @Test
    public void storesTheLicenseEncrypted() throws Exception {
        License license = sample();
        // The stored form must be encrypted XML that hides field text such as the feature name
        // Geocode, and must decrypt to a license whose marshalled XML equals the original's.
        String stored = new LicenseFieldConverter().marshal(license);
        assertTrue(stored.contains("EncryptedData"));
        assertFalse(stored.contains("Geocode"));
        License read = new LicenseFieldConverter().unmarshal(stored);
        assertEquals(new LicenseMarshaller().marshall(license), new LicenseMarshaller().marshall(read));
    }
}
