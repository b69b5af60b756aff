/*
 * Hands product events to the runtime publisher: handleEvent passes them straight through, while
 * handleSynchEvent turns any failure into a ProductEventException that carries the underlying
 * exceptions as a list.
 */
package com.pb.spectrum.platform.server.config.core.product.event.impl;

import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;
import com.pb.spectrum.platform.server.config.core.product.event.ProductEventConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.product.event.ProductEventRuntimePublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.dispatcher.AggregateMessageDeliveryException;

/**
 * <p>
 * ProductEventConfigurationManagerImpl is the manager 
 * impl for sending product event to the runtime.
 * </p>
 *
 */
public class ProductEventConfigurationManagerImpl implements ProductEventConfigurationManager {

	private static final Log log = LogFactory.getLog(ProductEventConfigurationManager.class);
	
	private ProductEventRuntimePublisher eventRuntimePublisher;

	/**
	 * @param runtimePublisher the runtimePublisher to set
	 */
	public void setProductEventRuntimePublisher(ProductEventRuntimePublisher runtimePublisher) {
		this.eventRuntimePublisher = runtimePublisher;
	}

	public void handleEvent(ProductEvent productEvent) {
		eventRuntimePublisher.handleEvent(productEvent);
	}
	
	public void handleSynchEvent(ProductEvent event) throws ProductEventException {
		try {
			eventRuntimePublisher.handleSynchEvent(event);
		} catch (AggregateMessageDeliveryException e) {
			// A delivery failure spread over several handlers is unpacked and copied into a new
			// list, so each handler's own exception is reported.
			Collection<Exception> aggregatedExceptions = new ArrayList<Exception>(e.getAggregatedExceptions());
			throw new ProductEventException(aggregatedExceptions);
		} catch (Exception e) {
			// Any other exception becomes a one-element list, so every Exception from the
			// publisher reaches callers as a ProductEventException.
			throw new ProductEventException(Arrays.asList(e));
		}
	}
	
}
