/*
 * Pairs the stored plan roster and actual roster of one file and day, and getRosterBO picks one of
 * them by a roster type string.
 */
package kd.wtc.wts.common.model.roster.viewmodel;

import kd.wtc.wts.common.enums.roster.RosterTypeEnum;
import kd.wtc.wts.common.model.roster.RosterBO;

/**
 * The stored plan and actual roster of one file on one day; either may be null.
 */
public class AttFileRosterVO {
    private RosterBO planRosterData;
    private RosterBO actualRosterData;

    public RosterBO getPlanRosterData() {
        return planRosterData;
    }

    public void setPlanRosterData(RosterBO planRosterData) {
        this.planRosterData = planRosterData;
    }

    public RosterBO getActualRosterData() {
        return actualRosterData;
    }

    public void setActualRosterData(RosterBO actualRosterData) {
        this.actualRosterData = actualRosterData;
    }

    /**
     * Any type other than PLAN's value, null included, returns the actual roster, which may itself
     * be null.
     */
    public RosterBO getRosterBO(String rosterType) {
        return RosterTypeEnum.PLAN.getValue().equals(rosterType) ? planRosterData : actualRosterData;
    }
}
