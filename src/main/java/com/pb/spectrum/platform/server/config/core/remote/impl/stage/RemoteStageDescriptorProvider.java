/*
 * Publishes the remotable subset of the local stage catalogue, adjusted for use from a remote
 * server. getStages reads every stage from the injected local provider, keeps those marked
 * remotable and clones each. On each clone, every option of type databaseresource has its legal
 * values replaced by the names of the product resource descriptors known for that option's product
 * and module. The single-stage lookups and the server lookup pass straight through to the local
 * provider, with no filtering or rewriting. Both setters must be called before getStages.
 */
package com.pb.spectrum.platform.server.config.core.remote.impl.stage;

import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stage descriptor provider for remote stages
 * 
 */
public class RemoteStageDescriptorProvider implements StageDescriptorProvider {

    /**
     * Option type whose legal values are rebuilt from product resource descriptors; options of any
     * other type are left as cloned.
     */
    private static final String DB_RESOURCE_TYPE = "databaseresource";

    private static final Logger logger = LoggerFactory.getLogger(RemoteStageDescriptorProvider.class);

    /**
     * Source of all stage metadata; this class adds no stages of its own.
     */
    private StageDescriptorProvider localStageDescriptorProvider;
    /**
     * Lists the database resources offered as legal values, and is consulted only for
     * databaseresource options.
     */
    private ProductResourceConfigurationManager productResourceConfigurationManager;

    /**
     * Set the (local) stage descriptor provider
     * 
     * @param stageDescriptorProvider
     *            (local) stage descriptor provider
     */
    public void setStageDescriptorProvider(StageDescriptorProvider stageDescriptorProvider) {
        localStageDescriptorProvider = stageDescriptorProvider;
    }

    /**
     * Sets the product resource configuration manager.
     * @param productResourceConfigurationManager
     *            product resource configuration manager
     */
    public void setProductResourceConfigurationManager(ProductResourceConfigurationManager productResourceConfigurationManager) {
        this.productResourceConfigurationManager = productResourceConfigurationManager;
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider#getStages()
     */
    @Override
    public Collection<StageMetadata> getStages() {
        Collection<StageMetadata> stages = localStageDescriptorProvider.getStages();
        List<StageMetadata> descriptors = new ArrayList<StageMetadata>();
        // Non-remotable stages are dropped, so the result can be smaller than the local
        // collection, and it is empty when no stage is remotable.
        for (StageMetadata stage : stages) {
            if (stage.isRemotable())
                descriptors.add(createRemoteInstance(stage));
        }
        return descriptors;
    }

    /**
     * Create a remote instance of the stage metadata
     * 
     * @param stage stage being transformed 
     * @return remote instance of the stage metadata
     */
    private StageMetadata createRemoteInstance(StageMetadata stage) {
        // A null stage yields null without touching the resource manager.
        StageMetadata remoteInstance = stage != null ? stage.clone() : null;       
        if (null != remoteInstance) {
            // The options are edited through the metadata returned by clone().
            for (Option option : remoteInstance.getStageInterface().getOptions()) {
                if (DB_RESOURCE_TYPE.equals(option.getType())) {
                    String product = option.getProduct();
                    String module = option.getModule();
                    try {
                        List<LegalValue> legalValues = new ArrayList<LegalValue>();
                        // Example: for product P and module M with descriptors named A and B, the
                        // option ends with two legal values, because the descriptor name is passed
                        // as both LegalValue arguments, giving (A, A) and (B, B).
                        for (ProductResourceDescriptor desc : productResourceConfigurationManager.listProductResourceDescriptors(product, module)) {
                            LegalValue legalValue = new LegalValue(desc.getName(), desc.getName());
                            legalValues.add(legalValue);
                        }
                        // Replaces the option's legal values wholesale; an empty descriptor list
                        // leaves the option with no legal values.
                        option.setLegalValues(legalValues);
                    } catch (ProductResourceConfigurationException e) {
                        // On failure the option keeps the legal values it had after cloning, and
                        // the loop moves on to the next option. One failing product and module
                        // therefore does not stop the other options or stages.
                        logger.error("Problem retrieving DB resources for {} {} as remote server: {}", product, module, e.getMessage());
                        logger.debug("ProductResource error", e);
                    }
                }
            }
        }
        return remoteInstance;
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider#getStage(java
     * .lang.String)
     */
    @Override
    public StageMetadata getStage(String name) {
        // Returns the local metadata as is, unlike getStages: no remotable check and no rewrite of
        // database resource options.
        return localStageDescriptorProvider.getStage(name);
    }

    /* (non-Javadoc)
     * @see
     * com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider#getStage(com.pb
     * .spectrum.platform
     * .server.config.api.dataflow.DataflowStageDefinition)
     */
    @Override
    public StageMetadata getStage(DataflowStageDefinition dataflowStageDefinition) {
        return localStageDescriptorProvider.getStage(dataflowStageDefinition);
    }       
    
    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider#getStageServers(java.lang.String)
     */
    @Override
    public Set<ServerDefinition> getStageServers(String name){
        return localStageDescriptorProvider.getStageServers(name);
    }
}
