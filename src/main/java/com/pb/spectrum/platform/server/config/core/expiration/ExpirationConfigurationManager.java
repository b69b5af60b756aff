/*
 * Declares the expiry operations: preview and info methods that return ExpirationInfo, getters and
 * setters for the notice settings (enabled, destinations, warning days), checkExpiration to run
 * the check, and add, read, list and delete of per-resource settings keyed by
 * ProductResourceIdentifier. Only the setters for enabled and days, checkExpiration and the
 * per-resource set, get and list methods declare ExpirationConfigurationException;
 * setDestinations, deleteExpirationConfiguration and every preview and info method declare none.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.util.Collection;
import java.util.List;

/**
 * Reports what expires (licensed modules and data), keeps the expiry notice settings and the
 * per-resource overrides, and sends the notice.
 */
public interface ExpirationConfigurationManager {
    ExpirationInfo previewExpirations();

    /**
     * Takes the warning period as an argument instead of reading it from the settings.
     */
    ExpirationInfo previewExpirations(int daysToExpire);

    ExpirationInfo previewDataAndModules();

    ExpirationInfo previewDataExpirations();

    ExpirationInfo previewModuleExpirations();

    ExpirationInfo getDataExpirationInfo(int daysToExpire);

    ExpirationInfo getModuleExpirationInfo(int daysToExpire);

    boolean getEnabled();

    void setEnabled(boolean enabled) throws ExpirationConfigurationException;

    List<String> getDestinations();

    void setDestinations(List<String> destinations);

    int getDaysToExpire();

    void setDaysToExpire(int daysToExpire) throws ExpirationConfigurationException;

    void checkExpiration() throws ExpirationConfigurationException;

    void deleteExpirationConfiguration(ProductResourceIdentifier productResourceId);

    void setExpirationConfiguration(ExpirationConfiguration expirationConfiguration)
        throws ExpirationConfigurationException;

    ExpirationConfiguration getExpirationConfiguration(ProductResourceIdentifier productResourceId)
        throws ExpirationConfigurationException;

    /**
     * Lists only the settings of one product and module; the overload without arguments lists them
     * all.
     */
    Collection<ExpirationConfiguration> listExpirationConfigurations(String product, String module)
        throws ExpirationConfigurationException;

    Collection<ExpirationConfiguration> listExpirationConfigurations() throws ExpirationConfigurationException;
}
