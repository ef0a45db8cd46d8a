package kd.wtc.wts.common.model.roster.copyroster;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Input of a roster copy: the files that receive the copied roster, and whether an existing shift
 * is replaced ("1" or empty: replaced). A roster task clones it per chunk of files.
 */
public class CopyRosterBO implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private List<Long> targetAttFileBaseBoIds;
    private String replaceExistShift;
    /** The file whose roster of [sourceStartDate, sourceEndDate] is copied, repeated over [startDate, endDate]. */
    private long sourceAttFileBoId;
    private Date sourceStartDate;
    private Date sourceEndDate;
    private Date startDate;
    private Date endDate;
    /** RosterTypeEnum value of the copied days. */
    private String rosterType;

    public List<Long> getTargetAttFileBaseBoIds() {
        return targetAttFileBaseBoIds;
    }

    public void setTargetAttFileBaseBoIds(List<Long> targetAttFileBaseBoIds) {
        this.targetAttFileBaseBoIds = targetAttFileBaseBoIds;
    }

    public String getReplaceExistShift() {
        return replaceExistShift;
    }

    public void setReplaceExistShift(String replaceExistShift) {
        this.replaceExistShift = replaceExistShift;
    }

    public long getSourceAttFileBoId() {
        return sourceAttFileBoId;
    }

    public void setSourceAttFileBoId(long sourceAttFileBoId) {
        this.sourceAttFileBoId = sourceAttFileBoId;
    }

    public Date getSourceStartDate() {
        return sourceStartDate;
    }

    public void setSourceStartDate(Date sourceStartDate) {
        this.sourceStartDate = sourceStartDate;
    }

    public Date getSourceEndDate() {
        return sourceEndDate;
    }

    public void setSourceEndDate(Date sourceEndDate) {
        this.sourceEndDate = sourceEndDate;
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

    @Override
    public CopyRosterBO clone() {
        try {
            return (CopyRosterBO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
