package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

/**
 * How an activity waits for the activities before it.
 */
public class ActivityJoin implements Serializable {
    private String joinType;

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }
}
