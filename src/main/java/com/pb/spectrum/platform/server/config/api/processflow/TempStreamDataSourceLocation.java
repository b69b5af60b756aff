package com.pb.spectrum.platform.server.config.api.processflow;

/**
 * A temporary stream between activities; it has no URL of its own.
 */
public class TempStreamDataSourceLocation extends StreamDataSourceLocation {
}
