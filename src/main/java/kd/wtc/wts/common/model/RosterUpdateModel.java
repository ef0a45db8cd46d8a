package kd.wtc.wts.common.model;

import java.util.Date;

/**
 * A person roster row of a duplicate group in PersonRosterRepeatDataUpgrade: the group's key
 * (file, date, type), or a row of the group with its boid, modify time and shift.
 */
public class RosterUpdateModel {
    private String repeatKey;
    private Long boid;
    private Long fileBoId;
    private Date rosterDate;
    private String rosterType;
    private Date modifyTime;
    private Long shiftId;

    public RosterUpdateModel() {
    }

    public RosterUpdateModel(String repeatKey, Long boid, Long fileBoId, Date modifyTime, Long shiftId) {
        this.repeatKey = repeatKey;
        this.boid = boid;
        this.fileBoId = fileBoId;
        this.modifyTime = modifyTime;
        this.shiftId = shiftId;
    }

    public String getRepeatKey() {
        return repeatKey;
    }

    public Long getBoid() {
        return boid;
    }

    public Long getFileBoId() {
        return fileBoId;
    }

    public void setFileBoId(Long fileBoId) {
        this.fileBoId = fileBoId;
    }

    public Date getRosterDate() {
        return rosterDate;
    }

    public void setRosterDate(Date rosterDate) {
        this.rosterDate = rosterDate;
    }

    public String getRosterType() {
        return rosterType;
    }

    public void setRosterType(String rosterType) {
        this.rosterType = rosterType;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public Long getShiftId() {
        return shiftId;
    }
}
