package com.pb.spectrum.api.fileserver;

import java.net.URL;

/**
 * A file server; its class carries a {@link StreamServer} annotation.
 */
public interface FileServer {

    boolean accepts(URL url);
}
