/*
 * Immutable once built: every field is final, and only getters follow the constructor.
 */
package kd.wtc.wts.common.model;

import java.util.Date;

/**
 * One attendance file to sync plan rosters for from a work schedule, over [startDate, endDate].
 */
public class RosterSyncModel {
    /**
     * Boxed, like workScheduleId, so it may be null, unlike the primitive attPersonId, which
     * always holds a number.
     */
    private final Long attFileBaseBoId;
    private final Date startDate;
    private final Date endDate;
    private final long attPersonId;
    private final Long workScheduleId;

    public RosterSyncModel(Long attFileBaseBoId, long attFileId, Date startDate, Date endDate, long attPersonId,
                           Long workScheduleId) {
        // Each value is kept as given; nothing checks that startDate is before endDate.
        this.attFileBaseBoId = attFileBaseBoId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.attPersonId = attPersonId;
        this.workScheduleId = workScheduleId;
    }

    public Long getAttFileBaseBoId() {
        return attFileBaseBoId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getAttPersonId() {
        return attPersonId;
    }

    public Long getWorkScheduleId() {
        return workScheduleId;
    }
}
