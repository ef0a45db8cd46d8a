package kd.wtc.wts.common.enums.roster;

/**
 * The roster checks; the valid type names the check a failure comes from and selects checks to run
 * or to ignore.
 */
public enum RosterValidTypeEnum {
    FROZEN_VALID("1"),
    CONCURRENT_VALID("2"),
    ATTFILE_USE_STATUTS_DISCARD("3"),
    ROSTER_BEFORE_ATTFILE_EFFDATE_VALID("4"),
    ATTFILE_STATUS_VALID("5"),
    ATTFILE_PERM_VALID("6"),
    DATETYPE_AND_DATEATTR_VALID("7"),
    HOLIDAY_VALID("8"),
    LOCK_STATUS_VALID("9"),
    COMPLETE_STATUS_VALID("10"),
    REPLACE_SHIFT_VALID("11"),
    SHIFT_FIRST_BSED_VALID("12"),
    SHIFT_GROUP_PERM_VALID("13"),
    SHIFT_GROUP_FILE_PERM_VALID("14"),
    VALIDATE_EXT("15"),
    VALIDATE_HOURS_EXT("16"),
    SHIFT_OVERLAP_VALID("17"),
    SWS_BILL_IN_AUDIT("18"),
    NO_ROSTER_INFO("19"),
    NOT_RELATED_WORKSCH("20");

    private final String validType;

    RosterValidTypeEnum(String validType) {
        this.validType = validType;
    }

    public String getValidType() {
        return validType;
    }
}
