package com.pb.spectrum.api.scheduling;

import java.util.Date;

/**
 * When a scheduled task runs.
 */
public interface ScheduleCondition {
    /**
     * @return the first run after the given time, or null if there is none
     */
    Date getNextFireTime(Date after);
}
