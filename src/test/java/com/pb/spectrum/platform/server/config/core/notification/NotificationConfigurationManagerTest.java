/*
 * Tests the notification configuration manager: template preview, saving and looking up SMTP
 * transports, and sending through them. Each test logs in as administrator and starts a fresh
 * GreenMail SMTP server on a free loopback port, which receives whatever is sent. That server is
 * stopped after the test. Some calls go through the platform MBean by operation name and
 * signature, others straight to the bean, so both routes act on the same saved transports.
 */
package com.pb.spectrum.platform.server.config.core.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NotificationConfigurationManagerTest extends ServerTestSupport {
    /**
     * The platform MBean server is where the manager's MBean is looked up by its object name.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private NotificationConfigurationManager manager;
    private GreenMail mail;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=NotificationConfigurationManager");
        manager = bean("notificationConfigurationManager", NotificationConfigurationManager.class);
        // freePort supplies the port, so the SMTP server does not clash with other listeners;
        // start must come before any send in the tests.
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @After
    public void stopMail() {
        // Stopping after each test frees the port and drops received messages, so the next test
        // counts only its own mail.
        mail.stop();
    }

    /** The transport an administrator saves as the default one, id "1", to this SMTP server. */
    public static SmtpTransport transport(String id, int port) {
        // The host is loopback, so a transport built here can reach only a server on this machine,
        // and the port decides which one, if any.
        SmtpTransport transport = new SmtpTransport();
        transport.setId(id);
        transport.setName("mail-" + id);
        transport.setHost("127.0.0.1");
        transport.setPort(port);
        transport.setFrom("server@example.com");
        return transport;
    }

    @Test
    public void previewsANotification() throws Exception {
        // Placeholders are filled from the given map; only processFlowName is supplied, so the
        // subject becomes "Flow nightly" while ${status} in the message stays as written.
        Notification notification = (Notification) server.invoke(name, "previewNotification",
            new Object[] {"Flow ${processFlowName}", "Status: ${status}", Arrays.asList("ops@example.com"),
                Collections.singletonMap("processFlowName", "nightly")},
            new String[] {String.class.getName(), String.class.getName(), List.class.getName(), Map.class.getName()});
        assertEquals("Flow nightly", notification.getSubject());
        assertEquals("Status: ${status}", notification.getMessage());
    }

    @Test
    public void sendsThroughTheSavedDefaultTransport() throws Exception {
        // The transport is saved with id "1" and the GreenMail port, and is then read back by that
        // id.
        manager.saveTransport(transport("1", mail.getSmtp().getPort()));
        assertEquals("mail-1", manager.getTransport("1").getName());
        Notification notification = manager.previewNotification("Hello", "Body", Arrays.asList("ops@example.com"), null);

        // The one-argument send through JMX is expected to return true and deliver exactly one
        // message, with the subject and first recipient unchanged.
        assertEquals(true, server.invoke(name, "send", new Object[] {notification},
            new String[] {Notification.class.getName()}));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Hello", received[0].getSubject());
        assertEquals("ops@example.com", received[0].getAllRecipients()[0].toString());
    }

    @Test
    public void transportWithoutIdOrNameIsRefused() throws Exception {
        SmtpTransport noName = transport("2", 25);
        noName.setName(null);
        // A transport with a null id and one with a null name must each be refused with
        // NotificationConfigurationException; the loop fails if either save succeeds.
        for (SmtpTransport transport : Arrays.asList(transport(null, 25), noName)) {
            try {
                manager.saveTransport(transport);
                fail("transport saved without id or name");
            } catch (NotificationConfigurationException expected) {
            }
        }
        try {
            // Looking up an id that was never saved throws rather than returning null.
            manager.getTransport("missing");
            fail("missing transport found");
        } catch (NotificationConfigurationException expected) {
        }
    }

    @Test
    public void failedSendIsReported() throws Exception {
        Notification notification = manager.previewNotification("Hello", "Body", Arrays.asList("ops@example.com"), null);
        try {
            // A second freePort call gives a port where no server listens, so the SMTP connection
            // fails and must surface as NotificationConfigurationException carrying a message.
            manager.send(notification, transport("3", freePort()));
            fail("send to a closed port succeeded");
        } catch (NotificationConfigurationException expected) {
            assertTrue(expected.getMessage() != null);
        }
    }
}
