package kd.wtc.wts.common.model.roster.syncroster;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Input of a plan roster sync from the work schedules (roster view or scheduled job). cover:
 * overwrite days changed by hand; incUpdate: fill only days without a shift; skipSameData: leave
 * days that already match the schedule; deleteNoSch: remove rosters of days without a schedule.
 */
public class SyncRosterParam implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private long orgId;
    private List<Long> attFileBoIds;
    private Date startDate;
    private Date endDate;
    private String desc;
    private boolean cover;
    private boolean incUpdate;
    private boolean skipSameData;
    private boolean deleteNoSch;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(List<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public boolean isIncUpdate() {
        return incUpdate;
    }

    public void setIncUpdate(boolean incUpdate) {
        this.incUpdate = incUpdate;
    }

    public boolean isSkipSameData() {
        return skipSameData;
    }

    public void setSkipSameData(boolean skipSameData) {
        this.skipSameData = skipSameData;
    }

    public boolean isDeleteNoSch() {
        return deleteNoSch;
    }

    public void setDeleteNoSch(boolean deleteNoSch) {
        this.deleteNoSch = deleteNoSch;
    }

    @Override
    public SyncRosterParam clone() {
        try {
            return (SyncRosterParam) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
