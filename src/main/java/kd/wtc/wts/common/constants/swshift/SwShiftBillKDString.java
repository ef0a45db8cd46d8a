package kd.wtc.wts.common.constants.swshift;

import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.bill.BaseSetUnitTypeEnum;

/**
 * Texts of the shift swap bill. workExperience is a MessageFormat pattern and quotaMark a String.format
 * pattern that the callers fill.
 */
public class SwShiftBillKDString {

    private static final String PROJECT = "wtc-wts-common";

    private SwShiftBillKDString() {
    }

    private static String load(String text, String resId, Object... args) {
        return ResManager.loadKDString(text, resId, PROJECT, args);
    }

    public static String fillFieldTip(String fieldName) {
        return load("Please fill in \"{0}\".", "SwShiftBillKDString_0", fieldName);
    }

    public static String otherChangeSamePersonTip() {
        return load("An exchange with another person needs the attendance files of two different persons.",
                "SwShiftBillKDString_1");
    }

    public static String minEntryNumTip() {
        return load("The bill needs at least one entry.", "SwShiftBillKDString_2");
    }

    public static String attachmentMustTip() {
        return load("The bill needs an attachment.", "SwShiftBillKDString_3");
    }

    public static String reasonMustTip() {
        return load("Please fill in the reason.", "SwShiftBillKDString_4");
    }

    public static String unAllowDateTypeAdjTip() {
        return load("Swapping date types is not allowed.", "SwShiftBillKDString_5");
    }

    public static String modRosterNoChangeTip() {
        return load("The modification changes neither the shift nor the date type.", "SwShiftBillKDString_6");
    }

    public static String selfRepeatDateTip() {
        return load("The swap date and the exchange date are the same day.", "SwShiftBillKDString_7");
    }

    public static String otherEntryErrTip() {
        return load("Another entry of the bill failed its checks.", "SwShiftBillKDString_8");
    }

    /** MessageFormat: {0} the ranges without work experience. */
    public static String workExperience() {
        return load("The attendance file has no work experience on {0}.", "SwShiftBillKDString_9");
    }

    /** String.format: the quoted label. */
    public static String quotaMark() {
        return load("\"%s\"", "SwShiftBillKDString_10");
    }

    public static String advance(String unitInfo) {
        return load("The bill may be submitted at most {0} before the swap date.", "SwShiftBillKDString_11", unitInfo);
    }

    public static String maxAdvance(String unitInfo) {
        return load("The bill must be submitted at least {0} before the swap date.", "SwShiftBillKDString_12",
                unitInfo);
    }

    public static String after(String unitInfo) {
        return load("The bill may be submitted at most {0} after the swap date.", "SwShiftBillKDString_13", unitInfo);
    }

    /** The limit with its unit, e.g. "3 day(s)". */
    public static String buildUnitInfoByBaseSet(int limitNum, String limitUnit) {
        String num = String.valueOf(limitNum);
        if (BaseSetUnitTypeEnum.HOUR.getCode().equals(limitUnit)) {
            return load("{0} hour(s)", "SwShiftBillKDString_14", num);
        }
        if (BaseSetUnitTypeEnum.PERIOD.getCode().equals(limitUnit)) {
            return load("{0} attendance period(s)", "SwShiftBillKDString_15", num);
        }
        return load("{0} day(s)", "SwShiftBillKDString_16", num);
    }

    public static String unAllowDateTypeAdjInHolidayTip(String date) {
        return load("{0} is a holiday, its date type cannot be swapped.", "SwShiftBillKDString_17", date);
    }

    public static String shiftNoRightTip(String personName, String shiftName) {
        return load("{0} has no right to use the shift {1}.", "SwShiftBillKDString_18", personName, shiftName);
    }

    public static String shiftUnEffectiveTip(String shiftName, String date) {
        return load("The shift {0} is not yet effective on {1}.", "SwShiftBillKDString_19", shiftName, date);
    }

    public static String notSameAdminOrgTip(String fromPersonName, String toPersonName) {
        return load("{0} and {1} do not belong to the same admin org.", "SwShiftBillKDString_20", fromPersonName,
                toPersonName);
    }

    public static String lockRosterTip(String personName, String date) {
        return load("The roster of {0} on {1} is locked.", "SwShiftBillKDString_21", personName, date);
    }

    public static String planCompleteTip(String personName, String date) {
        return load("The plan roster of {0} on {1} is complete.", "SwShiftBillKDString_22", personName, date);
    }

    public static String noRosterDataTip(String personName, String date) {
        return load("{0} has no roster on {1}.", "SwShiftBillKDString_23", personName, date);
    }

    public static String inAuditRepeatDateTip(String personName, String date) {
        return load("A shift swap bill of {0} on {1} is in approval.", "SwShiftBillKDString_24", personName, date);
    }

    public static String currBillRepeatDateTip(String personName, String date) {
        return load("The day {1} of {0} is used more than once in the shift swap bills.", "SwShiftBillKDString_25",
                personName, date);
    }

    public static String fileNoHasVersionRightTip(String personName, String date) {
        return load("You have no right to the attendance file of {0} on {1}.", "SwShiftBillKDString_26", personName,
                date);
    }

    public static String noMatchPlanTip(String personName, String date) {
        return load("No shift swap plan is assigned to {0} on {1}.", "SwShiftBillKDString_27", personName, date);
    }

    public static String noMatchRuleTip(String personName, String date) {
        return load("The shift swap plan of {0} on {1} has no rule.", "SwShiftBillKDString_28", personName, date);
    }

    public static String noMatchBaseSetTip(String personName, String date) {
        return load("No shift swap base set fits {0} on {1}.", "SwShiftBillKDString_29", personName, date);
    }

    public static String unAllowSwShiftTypeTip(String personName, String date, String rosterTypeName) {
        return load("{0} may not swap the {2} roster on {1}.", "SwShiftBillKDString_30", personName, date, rosterTypeName);
    }

    public static String noMatchSwShiftTypeTip2(String personName, String date, String allowedTypes) {
        return load("The swap type of {0} on {1} is not allowed, allowed are: {2}.", "SwShiftBillKDString_31",
                personName, date, allowedTypes);
    }

    public static String fileUnEffectiveTip(String personName, String fileNumber, String date) {
        return load("The attendance file {1} of {0} is not yet effective on {2}.", "SwShiftBillKDString_32",
                personName, fileNumber, date);
    }

    public static String fileStopAttTip(String personName, String fileNumber, String date) {
        return load("The attendance file {1} of {0} has stopped attendance on {2}.", "SwShiftBillKDString_33",
                personName, fileNumber, date);
    }

    public static String fileFrozenTip(String frozenStart, String frozenEnd) {
        return load("The attendance file is frozen from {0} to {1}.", "SwShiftBillKDString_34", frozenStart,
                frozenEnd);
    }
}
