package com.pb.spectrum.platform.server.common.api.event;

import java.io.Serializable;

/**
 * An event of a product, sent to the runtime's handlers.
 */
public class ProductEvent implements Serializable {
    private static final long serialVersionUID = 1L;
}
