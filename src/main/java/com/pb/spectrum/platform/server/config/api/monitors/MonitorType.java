/*
 * Monitors with bit values that combine into an int status; isSet tests one bit and valueOf
 * decodes a whole status into a set.
 */
package com.pb.spectrum.platform.server.config.api.monitors;

import java.util.EnumSet;
import java.util.Set;

/**
 * The monitors of the runtime; each has one bit in the monitor status.
 */
public enum MonitorType {
    StageUsage(1),
    ServiceRequest(2);

    private final int value;

    MonitorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean isSet(MonitorType monitor, int status) {
        // Example: status 3 has both bits, so StageUsage and ServiceRequest are set; status 2 sets
        // only ServiceRequest.
        return (status & monitor.value) != 0;
    }

    public static Set<MonitorType> valueOf(int status) {
        // Bits outside the known monitors are ignored; status 0 gives an empty set.
        Set<MonitorType> set = EnumSet.noneOf(MonitorType.class);
        for (MonitorType monitor : values()) {
            if (isSet(monitor, status)) {
                set.add(monitor);
            }
        }
        return set;
    }
}
