// Stands in for the server's handler of the esfile: URL scheme (a file server named by the host):
// such URLs can be made and parsed; their file server, not the URL, reads the files.
package com.pb.spectrum.platform.server.stubs.fileserver.esfile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        throw new IOException("An esfile: URL is read through its file server: " + url);
    }
}
