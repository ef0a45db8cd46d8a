/*
 * Only the nested Builder can create and fill a RosterBO, since the constructor is private and the
 * class has no setters of its own. Callers start with Builder.create(), chain setters and call
 * build(). The builder owns a single instance from its creation and build() hands out that same
 * object, so setters called after build() still change it, and two build() calls return one shared
 * object. Fields never set keep Java's defaults: 0 for ids, false for flags, and null for dates,
 * texts and enums.
 */
package kd.wtc.wts.common.model.roster;

import java.time.LocalDate;
import java.util.Date;

import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * A stored person roster row of one day, built with {@link Builder}.
 */
public class RosterBO {
    private long id;
    private long boid;
    private long attFileBaseBoId;
    /**
     * Kept as LocalDate; getRosterDate converts it to a Date on each call.
     */
    private LocalDate rosterDate;
    private String rosterType;
    private String rosterSource;
    /**
     * Primitive, so a row built without a shift reads 0 rather than null.
     */
    private long shiftBoId;
    private long workSchId;
    private boolean lock;
    private boolean changing;
    private boolean currentVersion;
    private boolean planComplete;
    private String holiday;
    private DateType dateType;
    private DateAttribute dateProp;
    /**
     * Set independently of dateType and dateProp; nothing here derives one pair from the other.
     */
    private DateType originDateType;
    private DateAttribute originDateProp;

    private RosterBO() {
    }

    public long getBoid() {
        return boid;
    }

    /**
     * Boxes the primitive field, so it never returns null; an unset file reads 0.
     */
    public Long getAttFileBaseBoId() {
        return attFileBaseBoId;
    }

    public LocalDate getRosterLocalDate() {
        return rosterDate;
    }

    public Date getRosterDate() {
        // A null rosterDate is passed to WTCDateUtils.toDate as it is.
        return WTCDateUtils.toDate(rosterDate);
    }

    public String getRosterType() {
        return rosterType;
    }

    public String getRosterSource() {
        return rosterSource;
    }

    public long getShiftBoId() {
        return shiftBoId;
    }

    public long getWorkSchId() {
        return workSchId;
    }

    public boolean isLock() {
        return lock;
    }

    public boolean isChanging() {
        return changing;
    }

    public String getHoliday() {
        return holiday;
    }

    public DateType getDateType() {
        return dateType;
    }

    public DateAttribute getDateProp() {
        return dateProp;
    }

    public DateType getOriginDateType() {
        return originDateType;
    }

    public DateAttribute getOriginDateProp() {
        return originDateProp;
    }

    public static class Builder {
        /**
         * Final and created together with the builder, so every setter writes into the same
         * RosterBO that build() returns.
         */
        private final RosterBO bo = new RosterBO();

        /**
         * Same as new Builder(); each call starts a fresh RosterBO.
         */
        public static Builder create() {
            return new Builder();
        }

        public Builder setId(long id) {
            bo.id = id;
            return this;
        }

        public Builder setBoid(long boid) {
            bo.boid = boid;
            return this;
        }

        public Builder setAttFileBaseBoId(long attFileBaseBoId) {
            bo.attFileBaseBoId = attFileBaseBoId;
            return this;
        }

        public Builder setRosterDate(LocalDate rosterDate) {
            bo.rosterDate = rosterDate;
            return this;
        }

        public Builder setRosterType(String rosterType) {
            bo.rosterType = rosterType;
            return this;
        }

        public Builder setRosterSource(String rosterSource) {
            bo.rosterSource = rosterSource;
            return this;
        }

        public Builder setShiftBoId(long shiftBoId) {
            bo.shiftBoId = shiftBoId;
            return this;
        }

        public Builder setWorkSchId(long workSchId) {
            bo.workSchId = workSchId;
            return this;
        }

        public Builder setLock(boolean lock) {
            bo.lock = lock;
            return this;
        }

        public Builder setChanging(boolean changing) {
            bo.changing = changing;
            return this;
        }

        public Builder setCurrentVersion(boolean currentVersion) {
            bo.currentVersion = currentVersion;
            return this;
        }

        public Builder setPlanComplete(boolean planComplete) {
            bo.planComplete = planComplete;
            return this;
        }

        public Builder setHoliday(String holiday) {
            bo.holiday = holiday;
            return this;
        }

        public Builder setDateType(DateType dateType) {
            bo.dateType = dateType;
            return this;
        }

        public Builder setDateProp(DateAttribute dateProp) {
            bo.dateProp = dateProp;
            return this;
        }

        public Builder setOriginDateType(DateType originDateType) {
            bo.originDateType = originDateType;
            return this;
        }

        public Builder setOriginDateProp(DateAttribute originDateProp) {
            bo.originDateProp = originDateProp;
            return this;
        }

        /**
         * Checks nothing: a builder given only setBoid(5) yields boid 5, shiftBoId 0 and a null
         * rosterDate.
         */
        public RosterBO build() {
            return bo;
        }
    }
}
