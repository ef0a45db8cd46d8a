/*
 * Holds one roster day of a line and turns it into a new wts_personroster or wts_orgroster object
 * for saving. The save type steers this: isAddOrMod picks added, modified and schedule-updated
 * days, and isNeedSave also takes removed ones. Days left at the default "0" fail both checks. Id
 * texts become longs through toId, which maps null, blank and "null" to 0. Null date types,
 * attributes and flags become 0 or false on the row. Days sort by date, then by roster type, with
 * nulls last.
 */
package kd.wtc.wts.common.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.model.common.DateType;

/**
 * One roster day of a line (person or admin org). The save type says what becomes of it: "0"
 * unchanged, "1" modified, "2" added, "3" updated from a schedule, "-2" removed (RM source, no shift).
 */
public class RosterInfoModel implements Serializable, Comparable<RosterInfoModel> {
    private static final long serialVersionUID = 1L;
    /**
     * Compares dates first, then roster type as text, so on one date the plan row "0" comes before
     * the actual row "1". A day without a date or type goes to the end instead of throwing.
     */
    private static final Comparator<RosterInfoModel> ORDER = Comparator
            .comparing(RosterInfoModel::getRosterDate, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(RosterInfoModel::getRosterType, Comparator.nullsLast(Comparator.naturalOrder()));

    private String id;
    private String boId;
    /**
     * Starts as "0", so a day that nobody marks is neither saved as added or modified nor as
     * removed.
     */
    private String saveType = "0";
    private Date rosterDate;
    private String rosterDateStr;
    private String rosterType;
    private String rosterSource;
    private String shiftBoId;
    private String workSchId;
    private String holiday;
    private DateType dateType;
    private DateAttribute dateAttribute;
    private DateType originDateType;
    private DateAttribute originDateProp;
    private Boolean lock;
    private Boolean planComplete;
    private Boolean hasRoster;
    private boolean changing;

    public boolean isAddOrMod() {
        return "1".equals(saveType) || "2".equals(saveType) || "3".equals(saveType);
    }

    public boolean isNeedSave() {
        return isAddOrMod() || "-2".equals(saveType);
    }

    /**
     * True for a null, blank or "null" shift id as well as "0", since toId maps all of these to 0.
     */
    public boolean isEmptyShift() {
        return toId(shiftBoId) == 0L;
    }

    /** The wts_personroster row of this day for the person, as a new version of the stored day (boid). */
    public DynamicObject convertModel2PersonDy(RosterPersonModel rosterPerson) {
        // Each call builds a fresh object; boid carries this day's boid, and a missing boId
        // becomes 0.
        DynamicObject rosterDy = new HRBaseServiceHelper("wts_personroster").generateEmptyDynamicObject();
        rosterDy.set("boid", toId(boId));
        // Without a person, the file and person fields are not set on the new object.
        if (rosterPerson != null) {
            rosterDy.set("attfilebase", rosterPerson.getAttFileBaseBoId());
            rosterDy.set("attperson", toId(rosterPerson.getAttPersonId()));
        }
        rosterDy.set("rosterdate", rosterDate);
        rosterDy.set("rostertype", rosterType);
        rosterDy.set("rostersource", rosterSource);
        rosterDy.set("shift", toId(shiftBoId));
        rosterDy.set("workschedule", toId(workSchId));
        rosterDy.set("datetype", dateTypeId(dateType));
        rosterDy.set("dateproperty", dateAttribute == null ? 0L : dateAttribute.getId());
        rosterDy.set("orgindatetype", dateTypeId(originDateType));
        rosterDy.set("orgindateproperty", originDateProp == null ? 0L : originDateProp.getId());
        rosterDy.set("holiday", holiday);
        // A null lock or plan-complete flag is stored as false; only Boolean.TRUE gives true.
        rosterDy.set("islock", Boolean.TRUE.equals(lock));
        rosterDy.set("plancomplete", Boolean.TRUE.equals(planComplete));
        rosterDy.set("ischange", changing);
        return rosterDy;
    }

    /** The wts_orgroster row of this day for the admin org. */
    public DynamicObject convertModel2OrgDy(long adminOrgId) {
        // The org row takes only the boid, date, shift, lock, plan and change state; date types,
        // holiday and source are not written here.
        DynamicObject orgRosterDy = new HRBaseServiceHelper("wts_orgroster").generateEmptyDynamicObject();
        orgRosterDy.set("boid", toId(boId));
        orgRosterDy.set("adminorg", adminOrgId);
        orgRosterDy.set("rosterdate", rosterDate);
        orgRosterDy.set("shift", toId(shiftBoId));
        orgRosterDy.set("islock", Boolean.TRUE.equals(lock));
        orgRosterDy.set("plancomplete", Boolean.TRUE.equals(planComplete));
        orgRosterDy.set("ischange", changing);
        return orgRosterDy;
    }

    /**
     * A missing type, or one whose id is null, stores 0.
     */
    private static long dateTypeId(DateType dateType) {
        return dateType == null || dateType.getId() == null ? 0L : dateType.getId();
    }

    /**
     * Trims before parsing, so " 123 " gives 123; any other non-numeric text makes Long.parseLong
     * throw NumberFormatException.
     */
    private static long toId(String id) {
        return id == null || id.trim().isEmpty() || "null".equals(id) ? 0L : Long.parseLong(id.trim());
    }

    @Override
    public int compareTo(RosterInfoModel other) {
        return ORDER.compare(this, other);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBoId(String boId) {
        this.boId = boId;
    }

    public String getSaveType() {
        return saveType;
    }

    public void setSaveType(String saveType) {
        this.saveType = saveType;
    }

    public Date getRosterDate() {
        return rosterDate;
    }

    public void setRosterDate(Date rosterDate) {
        this.rosterDate = rosterDate;
    }

    public String getRosterDateStr() {
        return rosterDateStr;
    }

    public void setRosterDateStr(String rosterDateStr) {
        this.rosterDateStr = rosterDateStr;
    }

    public String getRosterType() {
        return rosterType;
    }

    public void setRosterType(String rosterType) {
        this.rosterType = rosterType;
    }

    public String getRosterSource() {
        return rosterSource;
    }

    public void setRosterSource(String rosterSource) {
        this.rosterSource = rosterSource;
    }

    public String getShiftBoId() {
        return shiftBoId;
    }

    public void setShiftBoId(String shiftBoId) {
        this.shiftBoId = shiftBoId;
    }

    public void setWorkSchId(String workSchId) {
        this.workSchId = workSchId;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public DateType getDateType() {
        return dateType;
    }

    public void setDateType(DateType dateType) {
        this.dateType = dateType;
    }

    public void setDateAttribute(DateAttribute dateAttribute) {
        this.dateAttribute = dateAttribute;
    }

    public void setOriginDateType(DateType originDateType) {
        this.originDateType = originDateType;
    }

    public void setOriginDateProp(DateAttribute originDateProp) {
        this.originDateProp = originDateProp;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public void setPlanComplete(Boolean planComplete) {
        this.planComplete = planComplete;
    }

    public void setHasRoster(Boolean hasRoster) {
        this.hasRoster = hasRoster;
    }

    public void setChanging(boolean changing) {
        this.changing = changing;
    }
}
