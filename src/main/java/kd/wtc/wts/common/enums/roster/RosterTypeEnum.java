package kd.wtc.wts.common.enums.roster;

import kd.wtc.wts.common.constants.roster.RosterKDString;

/**
 * Roster type of a person roster row: the value of "rostertype", also the slot index of a day's
 * [plan, actual] pair.
 */
public enum RosterTypeEnum {
    PLAN("0", RosterKDString.PLAN_ROSTER),
    ACTUAL("1", RosterKDString.ACTUAL_ROSTER);

    private final String value;
    private final RosterKDString desc;

    RosterTypeEnum(String value, RosterKDString desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public static String getDesc(String rosterType) {
        for (RosterTypeEnum type : values()) {
            if (type.value.equals(rosterType)) {
                return type.desc.loadKDString();
            }
        }
        return "";
    }
}
