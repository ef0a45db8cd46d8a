package kd.wtc.wts.common.model.roster.syncroster;

import java.io.Serializable;
import java.util.Date;

/**
 * One work schedule link of an attendance file to sync from: the schedule, the link's dates, the
 * file's business org, and the date the schedule is generated up to.
 */
public class SyncRosterFileModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long orgId;
    private final Long workSchId;
    private final Date startDate;
    private final Date endDate;
    private Date workSchGenEndDate;

    public SyncRosterFileModel(long orgId, Long workSchId, Date startDate, Date endDate) {
        this.orgId = orgId;
        this.workSchId = workSchId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getOrgId() {
        return orgId;
    }

    public Long getWorkSchId() {
        return workSchId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getWorkSchGenEndDate() {
        return workSchGenEndDate;
    }

    public void setWorkSchGenEndDate(Date workSchGenEndDate) {
        this.workSchGenEndDate = workSchGenEndDate;
    }
}
