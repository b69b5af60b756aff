package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;

/**
 * Event that fires when a stage has been unregistered; deleted means it is gone for good.
 */
public class StageDescriptorUnregisteredEvent extends AsynchEvent
{
    private final String name;
    private final boolean deleted;

    public StageDescriptorUnregisteredEvent(String name, boolean deleted)
    {
        this.name = name;
        this.deleted = deleted;
    }

    public String getName()
    {
        return name;
    }
}
