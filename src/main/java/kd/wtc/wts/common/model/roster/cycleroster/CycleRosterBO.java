package kd.wtc.wts.common.model.roster.cycleroster;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Input of a cycle roster: the files to roster and the date-type adjustment rule forced on them (0:
 * each day's own rule). A roster task clones it per chunk of files.
 */
public class CycleRosterBO implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private List<Long> attFileBoIds;
    private long dateTypeAdjId;
    private Date startDate;
    private Date endDate;
    /** RosterTypeEnum value of the rostered days. */
    private String rosterType;
    /** The shift boids of the cycle's days, from the start date on (0: the day is left as it is). */
    private List<Long> shiftBoIds;
    /** Whether statutory holidays of the files' work schedules are rostered too. */
    private boolean rosterHoliday;

    public List<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(List<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public long getDateTypeAdjId() {
        return dateTypeAdjId;
    }

    public void setDateTypeAdjId(long dateTypeAdjId) {
        this.dateTypeAdjId = dateTypeAdjId;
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

    public String getRosterType() {
        return rosterType;
    }

    public void setRosterType(String rosterType) {
        this.rosterType = rosterType;
    }

    public List<Long> getShiftBoIds() {
        return shiftBoIds;
    }

    public void setShiftBoIds(List<Long> shiftBoIds) {
        this.shiftBoIds = shiftBoIds;
    }

    public boolean isRosterHoliday() {
        return rosterHoliday;
    }

    public void setRosterHoliday(boolean rosterHoliday) {
        this.rosterHoliday = rosterHoliday;
    }

    @Override
    public CycleRosterBO clone() {
        try {
            return (CycleRosterBO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
