/*
 * Keeps an in-memory registry of product data descriptions, keyed by id, for a data directory
 * under the server directory. setDataStorageDirectory must run before start, which creates a
 * MetaDataManager and fills the registry by scanning that directory. The registry map is the same
 * object that MetaDataManager edits, so its delete and remove calls change this registry directly.
 * Listing also drops entries whose directory has disappeared from disk.
 */
package com.pb.spectrum.platform.server.config.core.datamanager;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManagerException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=DataConfigurationManager",
                description = "Data Configuration Manager")
public class DataConfigurationManager
{
    private static final String SERVER_PROPERTY = "g1.server.dir";
    private Path dataStorageDirectory;
    private MetaDataManager metaDataManager;
    private Map<String, DataDescription> descriptions;
    private final static Logger logger = LoggerFactory.getLogger(DataConfigurationManager.class);

    public void setDataStorageDirectory(final String dataDirectory) throws IOException
    {
        // Resolves against the g1.server.dir system property, e.g. /srv with data/products gives
        // /srv/data/products; if the property is unset, Paths.get receives null and throws.
        this.dataStorageDirectory = Paths.get(System.getProperty(SERVER_PROPERTY)).resolve(dataDirectory);
    }

    public void start() {
        metaDataManager = new MetaDataManager();
        descriptions = new HashMap<>();
        try
        {
            // The map is passed in, not copied, so both classes share one registry.
            metaDataManager.init(this.dataStorageDirectory,descriptions);
        }
        catch (IOException e)
        {
            // A failed walk throws before any file is parsed, so start completes with an empty
            // registry.
            logger.error("Error Initialise Product Data" + e.getMessage());
        }
    }

    public void stop() {
    }

    void registerProductData(final DataDescription metadata) throws DataManagerException
    {
        logger.info("Register Data for Product " + "\"" + metadata.getProduct() + "\"");
        // A repeated id replaces the earlier description.
        descriptions.put(metadata.getId(),metadata);
    }

    @ManagedAttribute(description = "Return List of All Product's Data")
    public Collection<DataDescription> getRegisterProductData() {
        List<DataDescription> result = new ArrayList<>();
        // Stale keys are collected here and removed after the loop, because removing from a
        // HashMap while iterating its entrySet throws ConcurrentModificationException.
        List<String> cleanUp = new ArrayList<>();
        for (Map.Entry<String, DataDescription> entry : descriptions.entrySet())
        {
            Path path = Paths.get(entry.getValue().getDirectory());
            if(Files.exists(path))
            {
                result.add(entry.getValue());
            }
            else
            {
                cleanUp.add(entry.getKey());
            }
        }
        // Removes the entries from the shared map only; nothing is deleted on disk.
        cleanUp.forEach(m->metaDataManager.remove(m));
        return result;
    }

    void deleteProductData(final String id) throws DataManagerException
    {
        try
        {
            // An unknown id is a no-op, and any failure, such as an error while deleting the
            // directory, is wrapped in DataManagerException.
            for (DataDescription metadata : descriptions.values())
            {
                if(metadata.getId().equals(id))
                {
                    deleteDatabaseResource(metadata.getId());
                    // the entry was removed from the map, so iteration must stop here
                    break;
                }
            }
        }
        catch (Exception e)
        {
            throw new DataManagerException(e);
        }
    }

    @ManagedAttribute(description = "Head directory for all product's data")
    public String getProductDataDirectory() {
        return this.dataStorageDirectory.toString();
    }

    private void deleteDatabaseResource(String id) throws Exception
    {
        // Looks the id up again and returns quietly if it is absent.
        DataDescription metadata = descriptions.get(id);
        if(metadata == null)
        {
            return;
        }
        // Deletes the directory tree first, then the map entry.
        metaDataManager.delete(metadata);
    }

    @Deprecated
    private void createDatabaseResource(String id) throws Exception
    {
        DataDescription metadata = descriptions.get(id);
        if(metadata == null)
        {
            return;
        }
        String dbName = metadata.getName();
        new ProductResourceIdentifier(metadata.getProduct(), metadata.getComponent(), dbName);
    }
}
