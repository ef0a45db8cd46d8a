/*
 * Holds the input of one roster sync run: the attendance file bo ids, the selected work schedule
 * ids, a start and end date, and the cover flag. Every field except the file list is final and set
 * once in the constructor. clone is shallow, so a copy shares the schedule id collection and the
 * Date objects with its source, and only setAttFileBoIds can point one copy at a different file
 * list.
 */
package kd.wtc.wts.common.model.roster.syncroster;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Input of a plan roster sync after work schedules changed: the files, the changed schedules, the
 * dates, and whether days changed by hand are overwritten (cover).
 */
public class WorkSchSyncParam implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private List<Long> attFileBoIds;
    private final Collection<Long> selectWorkSchIds;
    private final Date startDate;
    private final Date endDate;
    private final boolean cover;

    public WorkSchSyncParam(List<Long> attFileBoIds, Collection<Long> selectWorkSchIds, Date startDate, Date endDate,
                            boolean cover) {
        this.attFileBoIds = attFileBoIds;
        this.selectWorkSchIds = selectWorkSchIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.cover = cover;
    }

    public List<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    /**
     * Replaces only this instance's reference, so a clone made earlier keeps the list it had.
     */
    public void setAttFileBoIds(List<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Collection<Long> getSelectWorkSchIds() {
        return selectWorkSchIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isCover() {
        return cover;
    }

    @Override
    public WorkSchSyncParam clone() {
        try {
            return (WorkSchSyncParam) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot be reached while the class implements Cloneable; wrapping it keeps clone
            // free of a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
