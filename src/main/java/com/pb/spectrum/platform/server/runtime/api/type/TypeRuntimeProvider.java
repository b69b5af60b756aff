package com.pb.spectrum.platform.server.runtime.api.type;

/**
 * The runtime's type names: string, integer, long, float, double, bigdecimal, boolean, date, time,
 * datetime.
 */
public interface TypeRuntimeProvider {

    String getTypeName(Class<?> type);
}
