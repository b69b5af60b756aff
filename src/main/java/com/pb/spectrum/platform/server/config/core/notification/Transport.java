package com.pb.spectrum.platform.server.config.core.notification;

import com.pb.spectrum.platform.server.config.api.notification.Notification;

import java.io.Serializable;

/**
 * A way of delivering notifications, saved under its id.
 */
public interface Transport extends Serializable {
    String getId();

    String getName();

    void send(Notification notification) throws Exception;
}
