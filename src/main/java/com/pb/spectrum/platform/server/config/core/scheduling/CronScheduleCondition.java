package com.pb.spectrum.platform.server.config.core.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;

import java.util.Date;

import org.springframework.scheduling.support.CronSequenceGenerator;

/**
 * A schedule given by a cron expression (second, minute, hour, day of month, month, day of week).
 */
public class CronScheduleCondition implements ScheduleCondition {
    private final CronSequenceGenerator cron;

    public CronScheduleCondition(String expression) {
        this.cron = new CronSequenceGenerator(expression);
    }

    @Override
    public Date getNextFireTime(Date after) {
        return cron.next(after);
    }
}
