package com.pb.spectrum.platform.server.config.api.dataflow;

import com.g1.dcg.stage.metadata.Option;
import java.io.Serializable;

/**
 * An option of a dataflow used as a stage.
 */
public class DataflowOption implements Serializable {
    private Option option;

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }
}
