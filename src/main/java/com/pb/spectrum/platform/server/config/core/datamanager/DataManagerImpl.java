/*
 * Implements DataManager by forwarding each call to a DataConfigurationManager, whose register and
 * delete methods are package-private. This class therefore gives other packages access to them.
 * The manager must be injected before any call is made.
 */
package com.pb.spectrum.platform.server.config.core.datamanager;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.datamanager.DataManagerException;

import java.util.Collection;

public class DataManagerImpl implements DataManager
{
    private DataConfigurationManager dataConfigurationManager;
    public void setDataConfigurationManager(DataConfigurationManager dataConfigurationManager) {
        this.dataConfigurationManager = dataConfigurationManager;
    }
    public void registerProductData(DataDescription metadata) throws DataManagerException {
        dataConfigurationManager.registerProductData(metadata);
    }
    public Collection<DataDescription> getRegisterProductData() {
        return dataConfigurationManager.getRegisterProductData();
    }
    public void deleteProductData(final String id) throws DataManagerException {
        dataConfigurationManager.deleteProductData(id);
    }
}
