package com.pb.spectrum.platform.server.config.core.deploy.webview;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Web View deployer for web archives(war's).
 */
public class WarWebViewInstaller implements Installer {
    private static final Log log = LogFactory.getLog(WarWebViewInstaller.class);
    private static final String META_DIR = "META-INF/";
    private static final String WEB_VIEW_METADATA = META_DIR + "webview.json";
    private WebViewConfigurationProvider webViewConfigProvider;
    private ObjectMapper objectMapper;

    public void setWebViewConfigProvider(WebViewConfigurationProvider webViewConfigProvider) {
        this.webViewConfigProvider = webViewConfigProvider;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public boolean accepts(Object o) {
        // Any URL is accepted. Content that is not a readable archive fails when opened in install
        // and is reported as a DeploymentException.
        return (o instanceof URL);
    }

    @Override
    @SystemMethod
    public void install(Object o) throws DeploymentException {
        try {
            log.trace("Installing: " + o);
            // Null when the archive has no webview.json; it is passed on unchanged.
            WebViewRegistration webViewRegistration = getWebViewRegistration((URL)o);
            webViewConfigProvider.registerWebView(webViewRegistration);
            log.trace("Installed:  " + o);
        } catch (Exception e) {
            throw new DeploymentException("Error installing WebView", e);
        }
    }

    @Override
    public void uninstall(Object o) throws DeploymentException {
        try {
            log.trace("Uninstalling: " + o);
            // Unregisters by archive file name. That matches the name set during install, so the
            // two must stay the same.
            File file = new File(((URL)o).getFile());
            webViewConfigProvider.unregisterWebView(file.getName());
            log.trace("Uninstalled:  " + o);
        } catch (Exception e) {
            throw new DeploymentException("Error installing WebView", e);
        }
    }

    /**
     * Assembles a webview registration from the metadata packaged in the web archive.
     *
     * @param url the location of the web archive
     * @return the registration, or null if the archive has no metadata
     * @throws Exception if the archive or its metadata cannot be read
     */
    private WebViewRegistration getWebViewRegistration(URL url) throws Exception{
        File archiveFile = new File(url.getFile());
        JarFile jar = null;
        InputStream metadataStream = null;
        WebViewRegistration webViewRegistration = null;
        try {
            jar = new JarFile(archiveFile);
            ZipEntry metadataEntry = findMetadataEntry(jar);
            if (metadataEntry != null) {
                metadataStream = jar.getInputStream(metadataEntry);
                webViewRegistration = objectMapper.readValue(metadataStream, WebViewRegistration.class);
                // The archive file name replaces any name in the JSON, for example "sales.war".
                // uninstall relies on this.
                webViewRegistration.setName(archiveFile.getName());
            }
        } finally {
            try {
                // The stream is closed before the jar that owns it. A close failure is only logged
                // and does not replace the result or an earlier exception.
                if (metadataStream != null) {
                    metadataStream.close();
                }
                if (jar != null){
                    jar.close();
                }
            } catch (IOException e) {
                log.warn("Unable to close web archive");
            }
        }
        return webViewRegistration;
    }

    /**
     * Locates the web view metadata, META-INF/webview.json, in a war file's contents.   The
     * implementation performs a case insensitive comparison for the metadata file's pathname.
     *
     * @param jar The jar file to search
     *
     * @return The jar file entry for the metadata, or null if none is found.
     */
    private ZipEntry findMetadataEntry(JarFile jar) {
        // The exact path is tried first; the full entry scan runs only when it is missing.
        ZipEntry metadataEntry = jar.getEntry(WEB_VIEW_METADATA);
        if (metadataEntry == null) {
            Enumeration<JarEntry> entries = jar.entries();
            while (metadataEntry == null && entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Case-insensitive suffix match, so "WEB-INF/classes/META-INF/WebView.json" also
                // matches. The first match in entry order wins.
                if (entry.getName().toLowerCase().endsWith(WEB_VIEW_METADATA.toLowerCase())) {
                    metadataEntry = entry;
                }
            }
        }
        return metadataEntry;
    }
}
