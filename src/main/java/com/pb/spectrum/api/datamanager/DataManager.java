package com.pb.spectrum.api.datamanager;

import java.util.Collection;

/**
 * Registry of the product data sets deployed on the server.
 */
public interface DataManager {
    void registerProductData(DataDescription metadata) throws DataManagerException;

    Collection<DataDescription> getRegisterProductData();

    void deleteProductData(String id) throws DataManagerException;
}
