package kd.wtc.wts.common.enums.roster;

/**
 * Where a roster row comes from: the value of "rostersource".
 */
public enum RosterSourceEnum {
    /** Entered by a user. */
    CUSTOMER("0"),
    /** Generated from the file's work schedule. */
    SCHEDULE("1"),
    /** Taken over from the admin org roster. */
    ADMINORG("2"),
    /** Removed by a sync: the day has no schedule any more (shift 0). */
    RM("3");

    private final String code;

    RosterSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
