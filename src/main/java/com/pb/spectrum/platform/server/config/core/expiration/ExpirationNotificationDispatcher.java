/*
 * Builds the list of items that expire within their warning periods and mails it as an expiry
 * notice. checkExpiration walks two trees into one ExpirationRecords. The licensed tree is checked
 * only when the definition is enabled, using its day count. The runtime product/module/resource
 * tree uses either a stored per-resource setting or the definition. collect recurses through each
 * subtree and keeps only records whose checked status is not OKAY. sendNotification turns those
 * records into text and passes it as a template parameter to the injected notification manager,
 * which must be set before sending.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.expiration.impl.ExpirationRecords;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Selects what expires within its warning period and sends the expiry notice. Licensed modes
 * follow the notice settings; a data resource (product / module / resource in the runtime's tree)
 * follows its own stored settings, else the notice settings.
 */
public class ExpirationNotificationDispatcher {
    private static final Log log = LogFactory.getLog(ExpirationNotificationDispatcher.class);

    /**
     * Set through the setter below; sendNotification dereferences it, so an unset manager fails
     * there with a NullPointerException.
     */
    private NotificationConfigurationManager notificationConfigurationManager;

    public void setNotificationConfigurationManager(NotificationConfigurationManager notificationConfigurationManager) {
        this.notificationConfigurationManager = notificationConfigurationManager;
    }

    public ExpirationRecords checkExpiration(ExpirationNotificationDefinition definition,
                                             Collection<ExpirationInfo> license,
                                             Collection<ExpirationInfo> runtime,
                                             Collection<ExpirationConfiguration> configurations) {
        ExpirationRecords records = new ExpirationRecords();
        // When the definition is disabled, no licensed record is collected at all. The runtime
        // loop below can still report resources whose stored setting turns sending on.
        if (definition.isEnabled()) {
            for (ExpirationInfo module : license) {
                collect(module, "", definition.getDaysToExpire(), records.getLicenseRecords());
            }
        }
        // Stored settings are indexed by product/module/resource id. If two settings share an id,
        // the later one in the collection wins.
        Map<ProductResourceIdentifier, ExpirationConfiguration> overrides = new HashMap<>();
        for (ExpirationConfiguration configuration : configurations) {
            overrides.put(configuration.getId(), configuration);
        }
        for (ExpirationInfo product : runtime) {
            for (ExpirationInfo module : product.getChildren()) {
                for (ExpirationInfo resource : module.getChildren()) {
                    ExpirationConfiguration configuration = overrides.get(
                        new ProductResourceIdentifier(product.getName(), module.getName(), resource.getName()));
                    // With no stored setting, the resource follows the definition's enabled flag
                    // and day count. With a stored setting, only its own send flag and warning
                    // period count. Example: the definition is disabled, and a setting has
                    // sendNotification true and a warning period of 10; the resource is then still
                    // checked, against 10 days.
                    if (configuration == null ? definition.isEnabled() : configuration.getSendNotification()) {
                        // The prefix gives full names such as "P / M / R" for product P, module M
                        // and resource R, and it keeps growing for deeper children.
                        collect(resource, product.getName() + " / " + module.getName() + " / ",
                            configuration == null ? definition.getDaysToExpire() : configuration.getWarningPeriod(),
                            records.getRuntimeRecords());
                    }
                }
            }
        }
        return records;
    }

    /**
     * Depth-first walk. A node with a null date adds no record, but its children are still visited
     * under the extended path.
     */
    private void collect(ExpirationInfo info, String path, int days, Collection<ExpirationInfo> records) {
        String name = path + info.getName();
        if (info.getDate() != null) {
            // The check runs on a fresh record that carries the full path name and the day count,
            // not on the node of the input tree.
            ExpirationInfo record = new ExpirationInfo(name, info.getDate(), days);
            record.check(days);
            // Only a status other than OKAY is reported, so items outside their warning period are
            // left out.
            if (record.getStatus() != ExpirationInfo.Status.OKAY) {
                records.add(record);
            }
        }
        for (ExpirationInfo child : info.getChildren()) {
            collect(child, name + " / ", days, records);
        }
    }

    /** Sends the notice to the destinations, through the default transport. */
    public void sendNotification(ExpirationNotificationDefinition definition, Date date, ExpirationRecords records)
        throws ExpirationConfigurationException {
        // With no destinations, nothing is formatted or sent and no exception is thrown; only a
        // warning is logged.
        if (definition.getDestinations().isEmpty()) {
            log.warn("Expiration notice not sent: no destinations");
            return;
        }
        StringBuilder info = new StringBuilder();
        // Licensed items come before data items. An empty section is omitted entirely, so two
        // empty sections give empty notice text.
        append(info, "Licensed modules", records.getLicenseRecords());
        append(info, "Data", records.getRuntimeRecords());
        Map<String, String> parameters = new HashMap<>();
        parameters.put("Host", hostName());
        // Date.toString uses the JVM's default time zone and fixed English format, not the locale.
        parameters.put("Date", date.toString());
        parameters.put("ExpirationNoticeInfo", info.toString());
        try {
            // The previewed notice, built from the subject and message templates, the destinations
            // and the three parameters, is what gets sent. A notification failure in either step
            // surfaces as ExpirationConfigurationException.
            notificationConfigurationManager.send(notificationConfigurationManager.previewNotification(
                definition.getSubjectTemplate(), definition.getMessageTemplate(), definition.getDestinations(), parameters));
        } catch (NotificationConfigurationException e) {
            throw new ExpirationConfigurationException(e);
        }
    }

    /**
     * One line per record, indented two spaces, with text from the record's toString.
     */
    private static void append(StringBuilder text, String title, Collection<ExpirationInfo> records) {
        if (!records.isEmpty()) {
            text.append(title).append(":\n");
            for (ExpirationInfo record : records) {
                text.append("  ").append(record).append('\n');
            }
        }
    }

    /**
     * If the local host name cannot be resolved, "localhost" is used, so the notice is still sent.
     */
    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
