package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

/**
 * Event that fires when a stage descriptor has been successfully registered with the core config service
 *
 */
public class StageDescriptorRegisteredEvent extends AsynchEvent
{
    /**
     * Delivered asynchronously. The registration is kept as passed in, and null is not rejected.
     */
    private StageRegistration stageRegistration;

    /**
     * @param stageRegistration the stage registration data
     */
    public StageDescriptorRegisteredEvent(StageRegistration stageRegistration)
    {
        this.stageRegistration = stageRegistration;
    }

    /**
     * @return the stage registration data
     */
    public StageRegistration getStageRegistration()
    {
        return stageRegistration;
    }
}
