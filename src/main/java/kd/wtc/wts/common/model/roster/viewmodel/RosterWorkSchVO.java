/*
 * A mutable holder for one work schedule day, filled through setters that run no checks.
 */
package kd.wtc.wts.common.model.roster.viewmodel;

import java.time.LocalDate;

import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.model.common.DateType;

/**
 * One day of a work schedule (or of a stored roster read the same way): shift, date type and
 * property, their original values before adjustment, and the holiday.
 */
public class RosterWorkSchVO {
    /**
     * The ids are primitive longs, so an id that was never set reads as 0, not null.
     */
    private long workSchId;
    private LocalDate workDate;
    private long shiftId;
    private long timeZoneId;
    /**
     * In RosterContextTest the same day of file 1001 has date type 12 through getWorkSchVo and 13
     * through getRealWorkSch, so the object asked decides which type appears here.
     */
    private DateType dateType;
    private DateAttribute dateProp;
    private DateType originDateType;
    private DateAttribute originDateProp;
    /**
     * The text "21" that RosterContextTest reads here for file 1001 on 2026-01-10 matches the key
     * that queryHolidayNameMap resolves to NewYear.
     */
    private String holiday;

    public long getWorkSchId() {
        return workSchId;
    }

    public void setWorkSchId(long workSchId) {
        this.workSchId = workSchId;
    }

    public LocalDate getWorkDate() {
        return workDate;
    }

    public void setWorkDate(LocalDate workDate) {
        this.workDate = workDate;
    }

    public long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public void setTimeZoneId(long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public DateType getDateType() {
        return dateType;
    }

    public void setDateType(DateType dateType) {
        this.dateType = dateType;
    }

    public DateAttribute getDateProp() {
        return dateProp;
    }

    public void setDateProp(DateAttribute dateProp) {
        this.dateProp = dateProp;
    }

    public DateType getOriginDateType() {
        return originDateType;
    }

    public void setOriginDateType(DateType originDateType) {
        this.originDateType = originDateType;
    }

    public DateAttribute getOriginDateProp() {
        return originDateProp;
    }

    public void setOriginDateProp(DateAttribute originDateProp) {
        this.originDateProp = originDateProp;
    }

    public String getHoliday() {
        return holiday;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }
}
