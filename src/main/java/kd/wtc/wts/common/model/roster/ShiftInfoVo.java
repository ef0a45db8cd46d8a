/*
 * A mutable bean with no logic. Callers fill it through setters, and nothing here computes the
 * second offsets, so the caller applies the next-day rule itself.
 */
package kd.wtc.wts.common.model.roster;

import java.util.Date;

/**
 * One version of a shift with its working hours as seconds from the roster date's midnight (a time
 * on the next day is above 86400); the roster date is the day it is looked at for.
 */
public class ShiftInfoVo {
    private long id;
    private long boid;
    private String number;
    private String name;
    private Date effStartDate;
    private Date effEndDate;
    private Date effFirstStartDate;
    /**
     * For example, a shift from 22:00 to 06:00 of the next day is stored as startTime 79200 and
     * endTime 86400 + 21600 = 108000.
     */
    private int startTime;
    private int endTime;
    /**
     * A plain flag; setting it leaves startTime and endTime as they are.
     */
    private boolean offNonPlan;
    /**
     * The day the offsets count from; startTime and endTime mean nothing without it.
     */
    private Date rosterDate;

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Boxes the primitive field, so it never returns null; an unset boid reads 0.
     */
    public Long getBoid() {
        return boid;
    }

    public void setBoid(long boid) {
        this.boid = boid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getEffStartDate() {
        return effStartDate;
    }

    public void setEffStartDate(Date effStartDate) {
        this.effStartDate = effStartDate;
    }

    public Date getEffEndDate() {
        return effEndDate;
    }

    public void setEffEndDate(Date effEndDate) {
        this.effEndDate = effEndDate;
    }

    public void setEffFirstStartDate(Date effFirstStartDate) {
        this.effFirstStartDate = effFirstStartDate;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public boolean isOffNonPlan() {
        return offNonPlan;
    }

    public void setOffNonPlan(boolean offNonPlan) {
        this.offNonPlan = offNonPlan;
    }

    public Date getRosterDate() {
        return rosterDate;
    }

    public void setRosterDate(Date rosterDate) {
        this.rosterDate = rosterDate;
    }
}
