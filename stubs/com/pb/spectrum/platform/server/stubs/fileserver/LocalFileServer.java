// Stands in for the server's file servers (FileServer, FileServerMetadataProvider and
// FileServerResourceConnectionFactoryProvider): one local file server over a folder, which accepts
// the file: URLs below that folder and is known as "localhost", so that "esfile://localhost/..."
// URLs resolve to the folder. It installs the handler of the esfile: URL scheme.
package com.pb.spectrum.platform.server.stubs.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactoryProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

@StreamServer(name = "local", label = "Local File Server")
public class LocalFileServer implements FileServer, FileServerMetadataProvider, FileServerResourceConnectionFactoryProvider {
    private static final String HANDLERS = "java.protocol.handler.pkgs";

    static {
        String pkgs = System.getProperty(HANDLERS);
        String pkg = "com.pb.spectrum.platform.server.stubs.fileserver";
        if (pkgs == null || !pkgs.contains(pkg)) {
            System.setProperty(HANDLERS, pkgs == null ? pkg : pkgs + "|" + pkg);
        }
    }

    private File root;

    public LocalFileServer(File root) {
        this.root = root.getAbsoluteFile().toPath().normalize().toFile();
        this.root.mkdirs();
    }

    @Override
    public boolean accepts(URL url) {
        return "file".equals(url.getProtocol()) && new File(url.getPath()).getAbsoluteFile().toPath().normalize().startsWith(root.toPath());
    }

    @Override
    public FileServerMetadata getFileServerMetadata(String name) {
        if (!"localhost".equals(name)) {
            return null;
        }
        return new FileServerMetadata() {
            @Override
            public String getUrl() {
                try {
                    return new URL("file", "", root.getPath() + "/").toString();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Override
    public ResourceConnectionFactory createFactory(FileServer fileServer) {
        return new FileServerResourceConnectionFactory() {
        };
    }
}
