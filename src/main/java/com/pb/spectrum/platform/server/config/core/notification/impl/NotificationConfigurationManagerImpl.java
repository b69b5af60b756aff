/*
 * Sends notifications through a Transport and manages stored transports in an entity cache keyed
 * by id. The setters must inject the entity manager, cache, ACL manager and factory before start
 * runs. start registers SmtpTransport for persistence and registers the transport permission type.
 * send(Notification) looks up the transport with id "1" and passes it to the two-argument send.
 * That method calls the transport, writes an audit line on success or on failure, and turns any
 * failure into a NotificationConfigurationException. getTransport and saveTransport read and write
 * the cache under Spring Security checks on the transport's name.
 */
package com.pb.spectrum.platform.server.config.core.notification.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.SmtpTransport;
import com.pb.spectrum.platform.server.config.core.notification.Transport;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is the main implementation of <code>NotificationConfigurationManager</code>
 * defined in the Platform Config API.
 *
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=NotificationConfigurationManager", description = "Notification Configuration Manager")
public class NotificationConfigurationManagerImpl implements NotificationConfigurationManager {

	public static final Log log = LogFactory.getLog(NotificationConfigurationManagerImpl.class);
	private static final Log auditLog = LogFactory.getLog("audit.notification");
	
	private static final String OBJECT_TYPE = "Notification";
	/**
	 * Id of the transport that the one-argument send uses.
	 */
	private static final String DEFAULT_TRANSPORT_ID = "1";

	private EntityManager entityManager;
	private EntityCache<String, Transport> entityCache;
	private AclConfigurationManager aclConfigurationManager;
	private NotificationFactory notificationFactory;
	
	/**
	 * Allows Spring framework to inject an entity manager into the configuration manager.
	 * @param entityManager the entityManager to set
	 */
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * Allows Spring framework to inject an EntityCache into the configuration manager.
	 * @param entityCache the entityCache to set
	 */
	public void setEntityCache(EntityCache<String, Transport> entityCache) {
		this.entityCache = entityCache;
	}

	/**
	 * @param mgr - Spring framework managed ACL configuration manager
	 */
	public void setAclConfigurationManager(AclConfigurationManager mgr) {
		this.aclConfigurationManager = mgr;
	}

	/**
	 * Allows Spring framework to inject an Notification factory into the configuration manager.
	 * @param notificationFactory the NotificationFactory to set
	 */
	public void setNotificationFactory(NotificationFactory notificationFactory) {
		this.notificationFactory = notificationFactory;
	}

	
	@SystemMethod
	public void start() throws Exception {
		//register entity class w/persistence framework
		entityManager.registerEntity(SmtpTransport.class);
        //Register this object with the ACL framework
        aclConfigurationManager.registerType("Platform.Notification Transport", 3, true);
		log.info("Started");
	}
	
	public void stop() {
		log.info("Stopped");
	}
	
	
	
	@Override
	@ManagedOperation
	public Notification previewNotification(@Header("subject")String subject,
			@Header("message") String message, 
			@Header("destinations") List<String> destinations,
			Map parameters) throws NotificationConfigurationException {
        
        // Only builds the notification through the factory: nothing is sent and nothing is
        // audited.
        return notificationFactory.createNotification(subject, message, destinations, parameters);
	}

	@Override
	@ManagedOperation
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event="Execute", exceptionConvertsToError = true, objectId="Email Sent", objectType="Notification")
	public boolean send(Notification notification) throws NotificationConfigurationException {
		if (notification == null) throw new IllegalArgumentException("notification cannot be null");
		
		// If the cache holds no transport "1", this is null and the two-argument send throws
		// IllegalArgumentException.
		Transport transport = entityCache.get(DEFAULT_TRANSPORT_ID);
		this.send(notification, transport);

        // Any call that returns gives true; every failure surfaces as an exception instead.
        return true;
	}
	
	@Override
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event="Execute", exceptionConvertsToError = true, objectId="Email Sent", objectType="Notification")
	public void send(Notification notification, Transport transport) throws NotificationConfigurationException {
		if (transport == null) throw new IllegalArgumentException("transport cannot be null");
		if (notification == null) throw new IllegalArgumentException("notification cannot be null");

		try {
			transport.send(notification);
			auditSuccess(notification);
		} catch (Exception e) {
            // Prefers the cause's message, so a wrapped failure reports the underlying error;
            // either message may be null.
            Throwable t = e.getCause();
            String message;
            if (t != null) {
                 message = t.getMessage();
            } else {
                 message = e.getMessage();
            }
			// The failure is audited before the rethrow, and the new exception keeps only the
			// message, not the original exception; the cause object reaches the regular log only
			// at trace level.
			auditFailure(notification, e);
			if (log.isDebugEnabled()) {
				if (log.isTraceEnabled()) {
					log.trace("Error sending notification: " + message, t);
				} else {
					log.debug("Error sending notification: " + message);
				}
			}
			throw new NotificationConfigurationException(message);
		}
	}


	/**
	 * The check runs after the cache lookup, against the name of the returned transport, so a
	 * caller without READ permission is refused even when the transport exists.
	 */
	@Override
	@PostAuthorize("hasPermission(returnObject.name, 'Platform.Notification Transport', 'READ')")
	public Transport getTransport(String transportId) throws NotificationConfigurationException {
		
		if (transportId == null) throw new IllegalArgumentException("transportId cannot be null");
		
		if (log.isDebugEnabled()) {
			log.debug("getTransport: "  + transportId);
		}
		
		Transport transport = entityCache.get(transportId);
		// A missing transport becomes a checked exception rather than a null return.
		if (transport == null) {
			throw new NotificationConfigurationException("Transport " + transportId + " not found");
		}
		
		return transport;
	}

	@Override
	@Transactional
	@PreAuthorize("hasPermission(#transport.name, 'Platform.Notification Transport', 'WRITE')")
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event="Update", exceptionConvertsToError = true, objectId="SMTP Settings", objectType="Notification", tags="Configuration")
	public void saveTransport(Transport transport) throws NotificationConfigurationException {
		if (transport == null) throw new IllegalArgumentException("transport cannot be null");

		if (log.isDebugEnabled()) {
			log.debug("saveTransport: "  + transport);
		}
		
		// The id and name checks run before the cache write, so a transport missing either one is
		// never stored.
		if (transport.getId() == null) {
			throw new NotificationConfigurationException("Transport id cannot be null");
		}
		
		if (transport.getName() == null) {
			throw new NotificationConfigurationException("Transport name cannot be null");
		}
		entityCache.put(transport);
	}
	
	
	private void auditSuccess(Notification notification) {
		String message = buildAuditMessage("Notification sent", notification);
		auditLog.info(message);
	}
	
	private void auditFailure(Notification notification, Exception e) {
		String message = buildAuditMessage("Notification FAILED", notification);
		auditLog.error(message, e);
	}

	/**
	 * Example: destinations [a, b] and message "Hi" with prefix "Notification sent" give
	 * "Notification sent to [a, b] Message: Hi"; an empty destination list gives "to []".
	 */
	private String buildAuditMessage(String message, Notification notification) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(message);
		buffer.append(" to [");
		List<String> destinations = notification.getDestinations();
		for (int i=0; i < destinations.size(); i++) {
			buffer.append(destinations.get(i));
			if (i+1 < destinations.size()) {
				buffer.append(", ");
			}
		}
		buffer.append("] Message: ");
		buffer.append(notification.getMessage());
		return buffer.toString();
	}
}
