/*
 * Tells the metadata graph provider which edges impact-analysis and lineage traversals use among
 * product-resource nodes. Product nodes link to module nodes through "module" edges, and module
 * nodes link to instance nodes through "resource" edges. initialize needs the provider to be set
 * first and makes fourteen registrations. The first eight are Inclusion.Include entries for both
 * hops, for head and tail traversals of both kinds. The last six are head-only Inclusion.Exclude
 * entries for paths that climb to a parent node and come back down to one of its children.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.platform.server.config.api.metadata.graph.MetadataGraphProvider;

public class ProductResourceMetadataTransitionsManager {

    /**
     * Edge names; each path below follows "module" between product and module nodes and "resource"
     * between module and instance nodes.
     */
    private static final String RESOURCE_TRANSITION = "resource";
    private static final String MODULE_TRANSITION = "module";

    /**
     * Node labels matched at each step of the transition paths.
     */
    private static final String PRODUCT_LABEL = "platform_ProductResourceProduct";
    private static final String INSTANCE_LABEL = "platform_ProductResourceInstance";
    private static final String MODULE_LABEL = "platform_ProductResourceModule";

    private MetadataGraphProvider metadataGraphProvider;

    public ProductResourceMetadataTransitionsManager() {
    }

    public void setMetadataGraphProvider(MetadataGraphProvider metadataGraphProvider) {
        this.metadataGraphProvider = metadataGraphProvider;
    }

    public void initialize() {

        // Product to module, then below module to instance, each registered for head and tail
        // impact analysis and then for head and tail lineage.
        metadataGraphProvider.registerHeadImpactAnalysisTransition(
                Transitions.label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Include);

        metadataGraphProvider.registerTailImpactAnalysisTransition(
                Transitions.label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Include);

        metadataGraphProvider.registerHeadImpactAnalysisTransition(
                Transitions.label(MODULE_LABEL).outgoing(RESOURCE_TRANSITION).label(INSTANCE_LABEL),
                Inclusion.Include);

        metadataGraphProvider.registerTailImpactAnalysisTransition(
                Transitions.label(MODULE_LABEL).outgoing(RESOURCE_TRANSITION).label(INSTANCE_LABEL),
                Inclusion.Include);		

        metadataGraphProvider.registerHeadLineageTransition(
                Transitions.label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Include);

        metadataGraphProvider.registerTailLineageTransition(
                Transitions.label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Include);

        metadataGraphProvider.registerHeadLineageTransition(
                Transitions.label(MODULE_LABEL).outgoing(RESOURCE_TRANSITION).label(INSTANCE_LABEL),
                Inclusion.Include);

        metadataGraphProvider.registerTailLineageTransition(
                Transitions.label(MODULE_LABEL).outgoing(RESOURCE_TRANSITION).label(INSTANCE_LABEL),
                Inclusion.Include);		

        // Instance up through its module to the product and back down to a module. This path and
        // the ones after it are registered only as head transitions, once for impact analysis and
        // once for lineage.
        metadataGraphProvider.registerHeadImpactAnalysisTransition(
                Transitions.label(INSTANCE_LABEL).incoming(RESOURCE_TRANSITION).label(MODULE_LABEL).incoming(MODULE_TRANSITION).label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Exclude);		

        metadataGraphProvider.registerHeadLineageTransition(
                Transitions.label(INSTANCE_LABEL).incoming(RESOURCE_TRANSITION).label(MODULE_LABEL).incoming(MODULE_TRANSITION).label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Exclude);		

        // Instance up to its module and back down to an instance of that module.
        metadataGraphProvider.registerHeadImpactAnalysisTransition(
                Transitions.label(INSTANCE_LABEL).incoming(RESOURCE_TRANSITION).label(MODULE_LABEL).outgoing(RESOURCE_TRANSITION).label(INSTANCE_LABEL),
                Inclusion.Exclude);		

        metadataGraphProvider.registerHeadLineageTransition(
                Transitions.label(INSTANCE_LABEL).incoming(RESOURCE_TRANSITION).label(MODULE_LABEL).outgoing(RESOURCE_TRANSITION).label(INSTANCE_LABEL),
                Inclusion.Exclude);		

        // Module up to its product and back down to a module of that product.
        metadataGraphProvider.registerHeadImpactAnalysisTransition(
                Transitions.label(MODULE_LABEL).incoming(MODULE_TRANSITION).label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Exclude);		

        metadataGraphProvider.registerHeadLineageTransition(
                Transitions.label(MODULE_LABEL).incoming(MODULE_TRANSITION).label(PRODUCT_LABEL).outgoing(MODULE_TRANSITION).label(MODULE_LABEL),
                Inclusion.Exclude);		

    }
}
