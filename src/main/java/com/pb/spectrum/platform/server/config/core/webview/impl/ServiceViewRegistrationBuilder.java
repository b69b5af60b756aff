/*
 * Builds a ServiceViewRegistration from a stage interface without changing the interface itself,
 * by working on a deep copy. Each option of type "databaseresource" in the copy gets its legal
 * values replaced with the resources listed by the resource configuration manager for that
 * option's product and module. setProductResourceConfigurationManager must be called first
 * whenever such an option can occur.
 */
package com.pb.spectrum.platform.server.config.core.webview.impl;

import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.webview.RemoteServer;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Builds the view of a service from its stage interface: a copy of the interface whose database
 * resource options offer the product's resources as legal values.
 */
public class ServiceViewRegistrationBuilder {
    private static final String DB_RESOURCE_TYPE = "databaseresource";

    private ProductResourceConfigurationManager productResourceConfigurationManager;

    public void setProductResourceConfigurationManager(ProductResourceConfigurationManager productResourceConfigurationManager) {
        this.productResourceConfigurationManager = productResourceConfigurationManager;
    }

    public ServiceViewRegistration build(String stageName, StageInterface stageInterface, List<RemoteServer> servers)
        throws ProductResourceConfigurationException {
        // SerializationUtils.clone makes a deep copy through Java serialization, so edits to the
        // options below do not reach the caller's interface; a null interface gives a registration
        // with a null view.
        StageInterface view = stageInterface == null ? null : SerializationUtils.clone(stageInterface);
        if (view != null && view.getOptions() != null) {
            for (Option option : view.getOptions()) {
                // The comparison is exact and case-sensitive, and an option whose type is null is
                // skipped.
                if (DB_RESOURCE_TYPE.equals(option.getType())) {
                    List<LegalValue> legalValues = new ArrayList<>();
                    for (ProductResourceDescriptor descriptor : productResourceConfigurationManager
                        .listProductResourceDescriptors(option.getProduct(), option.getModule())) {
                        // Each resource's name serves as both arguments of its LegalValue.
                        legalValues.add(new LegalValue(descriptor.getName(), descriptor.getName()));
                    }
                    // Any earlier legal values are replaced; if the product and module have no
                    // resources, the option ends up with an empty list.
                    option.setLegalValues(legalValues);
                }
            }
        }
        return new ServiceViewRegistration(stageName, view, servers);
    }
}
