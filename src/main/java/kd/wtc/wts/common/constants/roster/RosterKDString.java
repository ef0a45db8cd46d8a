package kd.wtc.wts.common.constants.roster;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the roster module. Patterns marked MessageFormat or String.format are filled by callers.
 */
public enum RosterKDString {
    TIP_NOT_RELATED_WORKSCH("The attendance file is not linked to a work schedule.", "RosterKDString_1"),
    ERR_TASK_SUBMIT("The roster task failed. Please try again.", "RosterKDString_2"),
    SWS_BILL_AUDIT_TIP("A shift swap bill of this day is in audit, the roster cannot be changed.", "RosterKDString_3"),
    /** MessageFormat: {0} shift name, {1} roster date, {2} the neighbouring dates. */
    SHIFT_OVERLAP_VALID_STRING("The hours of shift {0} on {1} overlap the shift on {2}.", "RosterKDString_4"),
    /** MessageFormat: {0} roster date, {1} shift name. */
    EFF_FIRST_START_DATE_STRING("{0} is before the first effective date of shift {1}.", "RosterKDString_5"),
    /** String.format: org name, date, shift name. */
    TIP_ORG_ROSTER_INVALID_SHIFT("%s: on %s the shift %s is not effective.", "RosterKDString_6"),
    /** String.format: org name, date. */
    TIP_ORG_ROSTER_LOCKED("%s: the roster of %s is locked.", "RosterKDString_7"),
    /** String.format: org name, date, neighbouring date. */
    TIP_ORG_ROSTER_TIME_OVERLAP("%s: the shift on %s overlaps the shift on %s.", "RosterKDString_8"),
    OP_ROSTER("roster", "RosterKDString_9"),
    OP_COPY_ROSTER("copy the roster", "RosterKDString_10"),
    OP_CYCLE_ROSTER("roster by cycle", "RosterKDString_11"),
    OP_IMPORT_ROSTER("import the roster", "RosterKDString_12"),
    OP_SYNC_ROSTER("sync the roster", "RosterKDString_13"),
    OP_SW_SHIFT("swap shifts", "RosterKDString_14"),
    PLAN_ROSTER("Plan", "RosterKDString_15"),
    ACTUAL_ROSTER("Actual", "RosterKDString_16");

    private final String text;
    private final String resId;

    RosterKDString(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resId, "wtc-wts-common", new Object[0]);
    }
}
