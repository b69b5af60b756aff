package com.pb.spectrum.platform.server.config.api.invoker;

/**
 * Routes bean calls to the invoker of a server.
 */
public interface InvokerConfigurationProvider {
}
