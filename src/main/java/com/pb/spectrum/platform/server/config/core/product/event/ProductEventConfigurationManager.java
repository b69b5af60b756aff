package com.pb.spectrum.platform.server.config.core.product.event;

import com.pb.spectrum.platform.server.config.api.product.event.ProductEventConfigurationProvider;

/**
 * <p>
 * ProductEventConfigurationManager provides
 * a high level api for the configuration layer to deal with
 * product events.
 * </p>
 *
 */
public interface ProductEventConfigurationManager extends
		ProductEventConfigurationProvider {
}
