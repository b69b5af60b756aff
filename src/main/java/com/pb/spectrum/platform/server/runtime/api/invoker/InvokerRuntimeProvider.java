package com.pb.spectrum.platform.server.runtime.api.invoker;

import com.g1.dcg.server.spring.BeanInvoker;

/**
 * The runtime's invoker of the beans of this server.
 */
public interface InvokerRuntimeProvider extends BeanInvoker {
}
