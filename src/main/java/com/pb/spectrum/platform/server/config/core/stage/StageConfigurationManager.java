package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;

/**
 * Entry point for configuring and retrieving information about the stages available on the system.
 * 
 */
public interface StageConfigurationManager extends StageConfigurationProvider, StageDescriptorProvider
{
    /**
     * ACL type name shared by everything that configures or checks stages.
     */
    public static final String STAGE_ACL_TYPE = "Platform.Stage";
}
