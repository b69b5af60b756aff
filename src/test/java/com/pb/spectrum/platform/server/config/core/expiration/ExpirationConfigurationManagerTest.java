/*
 * Checks the expiration configuration manager through its MBean on the platform MBean server and
 * directly. It covers previews of module and data expirations, the notice settings and
 * per-resource overrides, the fallbacks for blank or zero settings, and email notices received by
 * a GreenMail SMTP server. setUp installs a sample license and keeps the license that was
 * replaced, which restore puts back after each test. It also adds two data resources to the
 * in-memory runtime, expiring in 5 and 300 days.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.component.ExpirationInfo;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.expiration.impl.ExpirationConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManagerTest;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManagerTest;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryExpirationRuntime;

import java.lang.management.ManagementFactory;
import java.util.Date;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

public class ExpirationConfigurationManagerTest extends ServerTestSupport {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private ExpirationConfigurationManagerImpl manager;
    private License original;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=ExpirationConfigurationManager");
        manager = bean("expirationConfigurationManager", ExpirationConfigurationManagerImpl.class);
        // The value returned by install is kept and reinstalled after each test.
        original = LicenseConfigurationManagerTest.install(LicenseConfigurationManagerTest.sample());
        InMemoryExpirationRuntime runtime = bean("expirationRuntimeProvider", InMemoryExpirationRuntime.class);
        runtime.addResource("Prod", "Mod", "soon", new Date(System.currentTimeMillis() + 5 * DAY));
        runtime.addResource("Prod", "Mod", "later", new Date(System.currentTimeMillis() + 300 * DAY));
    }

    @After
    public void restore() {
        LicenseConfigurationManagerTest.install(original);
    }

    private Object invoke(String operation, Object... days) throws Exception {
        // Operations take either no argument or a single int, so the signature is empty or
        // {"int"}. For example, invoke("previewExpirations", 7) passes {"int"}.
        String[] signature = days.length == 0 ? new String[0] : new String[] {int.class.getName()};
        return server.invoke(name, operation, days, signature);
    }

    private static ExpirationInfo child(ExpirationInfo info, String name) {
        // Finds a direct child by name, or returns null if there is none.
        for (ExpirationInfo child : info.getChildren()) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void reportsLicenseAndDataExpiry() throws Exception {
        // The full preview marks modules as approaching, and the sample license supplies "Geo" as
        // the first module.
        ExpirationInfo all = (ExpirationInfo) invoke("previewExpirations");
        assertEquals(ExpirationInfo.Status.APPROACHING, child(all, "Modules").getStatus());
        assertEquals("Geo", child(all, "Modules").getChildren().get(0).getName());
        // Within a 7-day window no module qualifies, but the resource "soon" at 5 days does, so
        // the Data node holds "Prod".
        ExpirationInfo soon = (ExpirationInfo) invoke("previewExpirations", 7);
        assertNull(child(soon, "Modules"));
        assertEquals("Prod", child(soon, "Data").getChildren().get(0).getName());
        ExpirationInfo kept = (ExpirationInfo) invoke("previewDataAndModules");
        // The tree runs Data → Prod → Mod → resources, and both "soon" and "later" appear there.
        assertEquals(2, child(kept, "Data").getChildren().get(0).getChildren().get(0).getChildren().size());
        assertEquals(1, ((ExpirationInfo) invoke("previewDataExpirations")).getChildren().size());
        assertEquals("Geo", child((ExpirationInfo) invoke("previewModuleExpirations"), "Modules").getChildren().get(0).getName());
        // With a 30-day window only the 5-day resource counts; with a 1-day window no module
        // qualifies.
        assertEquals(1, ((ExpirationInfo) invoke("getDataExpirationInfo", 30)).getChildren().size());
        assertTrue(((ExpirationInfo) invoke("getModuleExpirationInfo", 1)).getChildren().isEmpty());
    }

    @Test
    public void keepsTheNoticeSettingsAndOverrides() throws Exception {
        server.setAttribute(name, new Attribute("Enabled", true));
        server.setAttribute(name, new Attribute("DestinationsString", "a@example.com, b@example.com"));
        server.setAttribute(name, new Attribute("SubjectTemplate", "Expiry on ${Host}"));
        server.setAttribute(name, new Attribute("DaysToExpire", 30));
        // An override is stored per product, module and resource; this one turns off notices for
        // "soon".
        ProductResourceIdentifier id = new ProductResourceIdentifier("Prod", "Mod", "soon");
        ExpirationConfiguration configuration = manager.getExpirationConfiguration(id);
        configuration.setSendNotification(false);
        manager.setExpirationConfiguration(configuration);

        // After the global period changes to 45, the override reports a warning period of 45 but
        // keeps its sendNotification = false.
        server.setAttribute(name, new Attribute("DaysToExpire", 45));
        assertEquals(45, server.getAttribute(name, "DaysToExpire"));
        assertEquals(true, server.getAttribute(name, "Enabled"));
        assertEquals("b@example.com", manager.getDestinations().get(1));
        assertEquals("Expiry on ${Host}", server.getAttribute(name, "SubjectTemplate"));
        assertEquals(45, manager.getExpirationConfiguration("Prod", "Mod", "soon").getWarningPeriod());
        assertFalse(manager.listExpirationConfigurations("Prod", "Mod").iterator().next().getSendNotification());

        // Once the override is deleted, the lookup by names returns null, while the lookup by
        // identifier returns a configuration that sends notices.
        manager.deleteExpirationConfiguration(id);
        assertNull(manager.getExpirationConfiguration("Prod", "Mod", "soon"));
        assertTrue(manager.getExpirationConfiguration(id).getSendNotification());
        // Puts the period back to the 30 days the other tests assume.
        server.setAttribute(name, new Attribute("DaysToExpire", 30));
    }

    @Test
    public void blankTemplateAndNoDaysFallBackToDefaults() throws Exception {
        // A blank template is replaced by the default, which contains ${ExpirationNoticeInfo}.
        server.setAttribute(name, new Attribute("MessageTemplate", "  "));
        assertTrue(((String) server.getAttribute(name, "MessageTemplate")).contains("${ExpirationNoticeInfo}"));
        // Zero days falls back to 30.
        server.setAttribute(name, new Attribute("DaysToExpire", 0));
        assertEquals(30, server.getAttribute(name, "DaysToExpire"));
    }

    @Test
    public void checksAndNotifies() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1",
            ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            // The mail transport is pointed at the GreenMail port so that sent notices can be read
            // back.
            bean("notificationConfigurationManager", NotificationConfigurationManager.class)
                .saveTransport(NotificationConfigurationManagerTest.transport("1", mail.getSmtp().getPort()));
            server.setAttribute(name, new Attribute("Enabled", true));
            server.setAttribute(name, new Attribute("DestinationsString", "ops@example.com"));
            // A blank subject falls back to the default, and 0 days falls back to 30. So the
            // notice lists "Geo / Geocode / Batch" and the 5-day resource "soon", but not the
            // 300-day resource "later".
            server.setAttribute(name, new Attribute("SubjectTemplate", " "));
            server.setAttribute(name, new Attribute("DaysToExpire", 0));

            invoke("checkExpiration");
            // The subject read back from the MBean is the default, and it must match the mail
            // received.
            assertEquals(server.getAttribute(name, "SubjectTemplate"), mail.getReceivedMessages()[0].getSubject());
            String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
            assertTrue(body.contains("Geo / Geocode / Batch"));
            assertTrue(body.contains("Prod / Mod / soon"));
            assertFalse(body.contains("later"));

            // the daily schedule's call: no one logged in, it runs as the system
            SecurityContextHolder.clearContext();
            // The call made without a logged-in user must still send a notice, bringing the
            // received count to two.
            manager.checkExpirationAsSystem();
            assertEquals(2, mail.getReceivedMessages().length);
        } finally {
            // The SMTP server is stopped in finally so that its port is freed even when an
            // assertion fails.
            mail.stop();
        }
    }
}
