/*
 * Describes a scheduled task as a stored entity that is built through create. create saves the two
 * enum choices as their constant names, and the getters turn those names back into enums with
 * valueOf. Only enabled, lastRun and nextRun have setters, so the name, user, types and both XML
 * texts stay as create set them.
 */
package com.pb.spectrum.platform.server.config.api.task;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * A scheduled task: what runs (runnable type and XML), when (condition type and schedule XML) and
 * as whom. The store assigns the id on the first persist.
 */
@NodeEntity(name = "GeneralTask")
public class GeneralTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Time is the single condition type, so every task built by create has a time-based condition.
     */
    public enum ConditionType { Time }

    public enum RunnableType { Job, ProcessFlow }

    @Id
    private String id;
    private String taskName;
    private String userName;
    /** Stored as the enum's name, so that queries can match it as text. */
    private String conditionType;
    private String runnableType;
    private String scheduleXml;
    private String runnableXml;
    private boolean enabled;
    private Date lastRun;
    private Date nextRun;

    /**
     * Leaves id, lastRun and nextRun null. A null conditionType or runnableType throws
     * NullPointerException at the name() call, before anything is returned.
     */
    public static GeneralTask create(String name, String userName, ConditionType conditionType,
                                     RunnableType runnableType, String scheduleXml, String runnableXml,
                                     boolean enabled) {
        GeneralTask task = new GeneralTask();
        task.taskName = name;
        task.userName = userName;
        task.conditionType = conditionType.name();
        task.runnableType = runnableType.name();
        task.scheduleXml = scheduleXml;
        task.runnableXml = runnableXml;
        task.enabled = enabled;
        return task;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the taskName field; the accessor name and the field name differ.
     */
    public String getName() {
        return taskName;
    }

    public String getUserName() {
        return userName;
    }

    public ConditionType getConditionType() {
        // valueOf matches the exact constant name, so stored text "Time" gives Time, while "time"
        // throws IllegalArgumentException. Null text, as on an instance not built by create,
        // throws NullPointerException.
        return ConditionType.valueOf(conditionType);
    }

    public RunnableType getRunnableType() {
        return RunnableType.valueOf(runnableType);
    }

    public String getScheduleXml() {
        return scheduleXml;
    }

    public String getRunnableXml() {
        return runnableXml;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getNextRun() {
        return nextRun;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }
}
