/*
 * Keeps a registry, keyed by product name, of import locations, each paired with a scan directory
 * built by the injected factory. On start it reads the properties file under the server directory
 * and registers each entry, with the key as the product name and the value as the path, before
 * starting the superclass lifecycle. On stop it reverses the order: the superclass stops first,
 * then every entry is unregistered. Registering starts an entry's scan directory before storing
 * it, and unregistering stops it before removing it, so each mapped entry has a started scan
 * directory. The factory must be set before start, because every registration goes through it.
 */
package com.pb.spectrum.platform.server.config.core.deploy.productdata.registry;

import com.g1.dcg.server.scanner.ScanDirectory;
import com.g1.dcg.server.scanner.ScanDirectoryFactory;
import com.pb.spectrum.platform.server.common.manager.AbstractSmartLifecycleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Registry of product data import directories.   Used to register
 * arbitrary locations with product import configurations (scan
 * directories).
 */
@ManagedResource(
        objectName="com.pb.spectrum.platform.common:manager=Product Data Import Directories",
        description="Registry of Product Data Import Directories"
)
public class ProductDataImportDirectories extends AbstractSmartLifecycleManager {
    private static final Log log = LogFactory.getLog(ProductDataImportDirectories.class);
    /**
     * If this system property is unset, getProperty returns null and new File(null, child)
     * resolves the relative registry path against the working directory.
     */
    private static final String SERVER_PROPERTY = "g1.server.dir";
    private static final String DEPLOYMENT_REGISTRY_PATH = "app/conf/dataimportdirectories.properties";
    private ScanDirectoryFactory scanDirectoryFactory;
    /**
     * A plain HashMap keyed by product name. The first registration for a name wins and later ones
     * are ignored.
     */
    private Map<String, RegisteredDataDirectory> deployments = new HashMap<String, RegisteredDataDirectory>();

    public void setScanDirectoryFactory(ScanDirectoryFactory factory){
        scanDirectoryFactory = factory;
    }

    /**
     * Overrides super to register deployments defined in a configuration
     * properties file located at:
     *
     * ${g1.server.dir}/app/conf/dataimportdirectories.properties
     */
    @Override
    public void start() {
        try {
            // Registration runs before super.start(). An IOException from reading the file or from
            // canonicalizing a path aborts start as a RuntimeException, and entries registered
            // before the failure stay in the map with their scan directories running.
            registerDeployments();
            super.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overrides super to unregister deployments
     */
    @Override
    public void stop() {
        // The superclass stops before the scan directories, the reverse of start's order.
        super.stop();
        unregisterDeployments();
    }

    /**
     * Registers a new import location.   Creates and starts a
     * scan directory for the location.
     * @param name the name of the product
     * @param location absolute file system path for import location
     * (will be normalized to canonical pathname)
     */
    @ManagedOperation(
            description="Register a new import directory"
    )
    @ManagedOperationParameters({
            @ManagedOperationParameter(name="name", description="Name of product"),
            @ManagedOperationParameter(name="location", description="Absolute path to import directory")
    })
    public void register(String name, String location) throws IOException {
        File importLocation = new File(location);
        // The canonical path resolves relative segments and links, for example
        // "/data/x/../imports" becomes "/data/imports". It throws IOException if the path cannot
        // be resolved.
        String installPath = importLocation.getCanonicalPath();
        // The scan directory is created before the duplicate-name check, so a duplicate name still
        // gets a scan directory, but it is never started or stored.
        ScanDirectory sd = createScanDirectory(installPath);
        register(new RegisteredDataDirectory(name, sd));
    }

    /**
     * Unregisters an import location by name and stops the
     * associated scan directory
     * @param name the name of the product
     */
    @ManagedOperation(
            description="Unregister an import directory"
    )
    @ManagedOperationParameters({
            @ManagedOperationParameter(name="name", description="Name of product")
    })
    public void unregister(String name) throws IOException {
        // An unknown name makes get return null, which the private overload treats as a no-op.
        unregister(deployments.get(name));
    }

    private void unregister(RegisteredDataDirectory deployment) {
        if (deployment != null) {
            // The scan directory is stopped before the entry is removed, so the map never drops a
            // directory that is still scanning.
            deployment.getScanDir().stop();
            deployments.remove(deployment.getProductName());
            log.info("Unregistered [" + deployment.getProductName() + "] from " + deployment.getImportPath());
        }
    }

    /**
     * @return a copy of the registered products.   Map key is the
     * product name.  Map value is the absolute file system path to the
     * import location
     */
    @ManagedAttribute(
            description="List of registered products"
    )
    public Map<String, String> getDeployedModules() {
        // A fresh map is built on each call, so callers cannot change the registry through it. A
        // value is "" when the canonical path could not be resolved.
        Map<String,String> products = new HashMap<String, String>();
        for(RegisteredDataDirectory current : deployments.values()){
            products.put(current.getProductName(), current.getImportPath());
        }
        return products;
    }


    private void register(RegisteredDataDirectory deployment) {
        if (deployment != null) {
            String pn = deployment.getProductName();
            // A duplicate is only logged; the existing entry and its running scan directory are
            // left as they are.
            if (deployments.containsKey(pn)) {
                log.warn("Import location for product " + pn + " has already been registered.  Ignoring request");
            } else {
                // The scan directory starts before the put, so if start throws, the entry is never
                // added.
                deployment.getScanDir().start();
                deployments.put(deployment.getProductName(), deployment);
                log.info("Registered [" + deployment.getProductName() + "] from " + deployment.getImportPath());
            }
        }
    }

    private ScanDirectory createScanDirectory(String importDir){
        return scanDirectoryFactory.createScanDirectory(new File(importDir));
    }


    private void registerDeployments() throws IOException {
        // For example, g1.server.dir=/opt/server gives
        // /opt/server/app/conf/dataimportdirectories.properties. If the file is missing, nothing
        // is registered and no error is raised.
        File propertyFile = new File(System.getProperty(SERVER_PROPERTY), DEPLOYMENT_REGISTRY_PATH);
        if (propertyFile.exists()) {
            InputStream propertyStream = null;
            try {
                propertyStream = new FileInputStream(propertyFile);
                Properties directoryLocations = new Properties();
                directoryLocations.load(propertyStream);
                // Properties iterates in hash-table order, which is not guaranteed to follow the
                // file's line order.
                for (Object name : directoryLocations.keySet()) {
                    String location = directoryLocations.getProperty((String)name);
                    // A line such as "Geo=/data/geo" registers product "Geo" at the canonical
                    // /data/geo. An IOException on one entry skips all remaining entries.
                    register((String)name, location);
                }
            } finally {
                if (propertyStream != null) {
                    propertyStream.close();
                }
            }
        }
    }


    private void unregisterDeployments() {
        // iterate over a copy, unregister removes entries from the map
        for (RegisteredDataDirectory deployment: new ArrayList<RegisteredDataDirectory>(deployments.values())) {
            unregister(deployment);
        }
    }

    /**
     * Returns an empty Properties when the file is null or missing, and otherwise returns the
     * file's loaded key-value pairs.
     */
    private Properties readSystemProperties(File file) throws IOException {
        Properties props = new Properties();
        if (file != null && file.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(file);
                props.load(input);
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }
        return props;
    }

    /**
     * Helper class - just packages the product name and scan directory
     */
    private static class RegisteredDataDirectory {
        private String productName;
        private ScanDirectory scanDir;

        public RegisteredDataDirectory (String pn, ScanDirectory sd) {
            productName = pn;
            scanDir = sd;
        }

        public String getProductName() {
            return productName;
        }

        public ScanDirectory getScanDir() {
            return scanDir;
        }

        /**
         * The path is recomputed from the scan directory on each call. If canonicalization fails,
         * it logs a warning and returns "".
         */
        public String getImportPath() {
            String importPath = "";
            try {
                importPath = scanDir.getDirectory().getCanonicalPath();
            } catch (IOException e) {
                log.warn("Import location for product " + productName + " not exist");
            }
            return importPath;
        }
    }



}
