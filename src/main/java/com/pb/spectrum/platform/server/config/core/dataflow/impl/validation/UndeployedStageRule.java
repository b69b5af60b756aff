/*
 * Reports a dataflow stage definition whose stage the StageConfigurationManager cannot resolve,
 * wording the message by where the stage was expected. A null server id means no server was named.
 * An id equal to the LocalServerProvider's local server id means the local server. Any other id is
 * named as a remote server.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

public class UndeployedStageRule implements ValidationRule {

    private StageConfigurationManager stageConfigManager;

    private LocalServerProvider localServerConfigurationManager;

    public UndeployedStageRule(StageConfigurationManager stageManager, LocalServerProvider configMgr) {
        stageConfigManager = stageManager;
        localServerConfigurationManager = configMgr;

    }

    @Override
    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowStageDefinition);
        ValidationResults results = new ValidationResults();
        
        DataflowStageDefinition stage = (DataflowStageDefinition) obj;

        // A null stage passes the cast and gives empty results.
        if (stage == null) { return results; }
        
        StageMetadata descriptor = stageConfigManager.getStage(stage);
        // A found descriptor means the stage is deployed, and no error is added.
        if (descriptor == null) {
            // stage not found. Is this local or remote? Customized msg.
            String serverId = stage.getServerId();
            
            String msg;
            if (null == serverId) {
                msg = "Stage " + stage.getStageName() + " is not deployed locally or on any remote server";
            } else if (serverId.equals(localServerConfigurationManager.getLocalServer().getId())) {                
                msg = "Stage " + stage.getStageName() + " is not deployed locally";
            } else {
                msg = "Stage " + stage.getStageName() + " is not deployed on remote server id=" + serverId;
            }
            
            // The stage name, not the label, identifies the error.
            results.addError(ValidationErrorType.Stage, stage.getStageName(), stage.getDataflowLabel(), msg);
        }
        return results;
    }

}
