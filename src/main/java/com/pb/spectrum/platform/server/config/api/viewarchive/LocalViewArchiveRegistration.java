package com.pb.spectrum.platform.server.config.api.viewarchive;

/**
 * A view archive installed on this server (not copied from a remote server).
 */
public class LocalViewArchiveRegistration extends ViewArchiveRegistration {
}
