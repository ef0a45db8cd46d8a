/*
 * Builds the localized message texts for the shift swap bill's checks. Each public method passes a
 * fixed Chinese default text, its resource id and any arguments through load to ResManager under
 * one project name. Arguments go in the order of the {n} placeholders of the text. workExperience
 * and quotaMark pass none, so their callers fill the pattern. buildUnitInfoByBaseSet makes a limit
 * text of the kind that advance, maxAdvance and after take as unitInfo.
 */
package kd.wtc.wts.common.constants.swshift;

import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.bill.BaseSetUnitTypeEnum;

/**
 * Texts of the shift swap bill. workExperience is a MessageFormat pattern and quotaMark a String.format
 * pattern that the callers fill.
 */
public class SwShiftBillKDString {

    /**
     * Resource project under which every resId here is looked up; RosterKDString uses the same
     * one.
     */
    private static final String PROJECT = "wtc-wts-common";

    /**
     * Only static text builders live here, so no instance is made.
     */
    private SwShiftBillKDString() {
    }

    /**
     * Single path to ResManager: the varargs go on unchanged, so their order must match the {n}
     * indexes of the text; for example, shiftNoRightTip puts the person at {0} and the shift at
     * {1}.
     */
    private static String load(String text, String resId, Object... args) {
        return ResManager.loadKDString(text, resId, PROJECT, args);
    }

    /**
     * The field name lands at {0}, between Chinese quotation marks.
     */
    public static String fillFieldTip(String fieldName) {
        return load("请填写“{0}”。", "SwShiftBillKDString_0", fieldName);
    }

    public static String otherChangeSamePersonTip() {
        return load("与他人对调时，双方须为不同人员的考勤档案。",
                "SwShiftBillKDString_1");
    }

    public static String minEntryNumTip() {
        return load("请至少填写一条分录。", "SwShiftBillKDString_2");
    }

    public static String attachmentMustTip() {
        return load("请上传附件。", "SwShiftBillKDString_3");
    }

    public static String reasonMustTip() {
        return load("请填写调班原因。", "SwShiftBillKDString_4");
    }

    public static String unAllowDateTypeAdjTip() {
        return load("不允许调整日期类型。", "SwShiftBillKDString_5");
    }

    public static String modRosterNoChangeTip() {
        return load("调整后的班次与日期类型均未变化。", "SwShiftBillKDString_6");
    }

    public static String selfRepeatDateTip() {
        return load("调班日期与对调日期不能为同一天。", "SwShiftBillKDString_7");
    }

    public static String otherEntryErrTip() {
        return load("单据的其他分录校验未通过。", "SwShiftBillKDString_8");
    }

    /** MessageFormat: {0} the ranges without work experience. */
    public static String workExperience() {
        return load("考勤档案在{0}无任职经历。", "SwShiftBillKDString_9");
    }

    /** String.format: the quoted label. */
    public static String quotaMark() {
        return load("“%s”", "SwShiftBillKDString_10");
    }

    /**
     * unitInfo fills {0}; buildUnitInfoByBaseSet makes such a text, e.g. "2小时".
     */
    public static String advance(String unitInfo) {
        return load("最多可在调班日期前{0}提交单据。", "SwShiftBillKDString_11", unitInfo);
    }

    public static String maxAdvance(String unitInfo) {
        return load("至少须在调班日期前{0}提交单据。", "SwShiftBillKDString_12",
                unitInfo);
    }

    public static String after(String unitInfo) {
        return load("最多可在调班日期后{0}提交单据。", "SwShiftBillKDString_13", unitInfo);
    }

    /** The limit with its unit, e.g. "3天". */
    public static String buildUnitInfoByBaseSet(int limitNum, String limitUnit) {
        // The count goes in as a string, so its digits are placed as written rather than as a
        // number the pattern filler would format.
        String num = String.valueOf(limitNum);
        // Each unit code is compared with the constant on the left, so a null limitUnit does not
        // throw. For example, 3 with the hour code gives the hour pattern for "3小时", and 3 with
        // null ends in the day pattern.
        if (BaseSetUnitTypeEnum.HOUR.getCode().equals(limitUnit)) {
            return load("{0}小时", "SwShiftBillKDString_14", num);
        }
        if (BaseSetUnitTypeEnum.PERIOD.getCode().equals(limitUnit)) {
            return load("{0}个考勤期间", "SwShiftBillKDString_15", num);
        }
        // Any code other than hour or period, including unknown values and null, yields the day
        // form.
        return load("{0}天", "SwShiftBillKDString_16", num);
    }

    public static String unAllowDateTypeAdjInHolidayTip(String date) {
        return load("{0}为节假日，不可调整日期类型。", "SwShiftBillKDString_17", date);
    }

    public static String shiftNoRightTip(String personName, String shiftName) {
        return load("{0}未有班次{1}的使用权限。", "SwShiftBillKDString_18", personName, shiftName);
    }

    public static String shiftUnEffectiveTip(String shiftName, String date) {
        return load("班次{0}在{1}尚未生效。", "SwShiftBillKDString_19", shiftName, date);
    }

    public static String notSameAdminOrgTip(String fromPersonName, String toPersonName) {
        return load("{0}与{1}不属于同一行政组织。", "SwShiftBillKDString_20", fromPersonName,
                toPersonName);
    }

    public static String lockRosterTip(String personName, String date) {
        return load("{0}在{1}的排班已锁定。", "SwShiftBillKDString_21", personName, date);
    }

    public static String planCompleteTip(String personName, String date) {
        return load("{0}在{1}已完成计划排班。", "SwShiftBillKDString_22", personName, date);
    }

    public static String noRosterDataTip(String personName, String date) {
        return load("{0}在{1}无排班信息。", "SwShiftBillKDString_23", personName, date);
    }

    public static String inAuditRepeatDateTip(String personName, String date) {
        return load("{0}在{1}已有审批中的调班单。", "SwShiftBillKDString_24", personName, date);
    }

    public static String currBillRepeatDateTip(String personName, String date) {
        return load("{0}的{1}在调班单中重复出现。", "SwShiftBillKDString_25",
                personName, date);
    }

    public static String fileNoHasVersionRightTip(String personName, String date) {
        return load("您未有{0}在{1}的考勤档案权限。", "SwShiftBillKDString_26", personName,
                date);
    }

    public static String noMatchPlanTip(String personName, String date) {
        return load("{0}在{1}未分配调班方案。", "SwShiftBillKDString_27", personName, date);
    }

    public static String noMatchRuleTip(String personName, String date) {
        return load("{0}在{1}的调班方案未设置调班规则。", "SwShiftBillKDString_28", personName, date);
    }

    public static String noMatchBaseSetTip(String personName, String date) {
        return load("{0}在{1}无适用的调班基础设置。", "SwShiftBillKDString_29", personName, date);
    }

    public static String unAllowSwShiftTypeTip(String personName, String date, String rosterTypeName) {
        return load("{0}在{1}的{2}排班不允许调班。", "SwShiftBillKDString_30", personName, date, rosterTypeName);
    }

    /**
     * allowedTypes is inserted at {2} as one finished string, so any joining of several types
     * happens before this call.
     */
    public static String noMatchSwShiftTypeTip2(String personName, String date, String allowedTypes) {
        return load("{0}在{1}不允许此调班类型，仅允许：{2}。", "SwShiftBillKDString_31",
                personName, date, allowedTypes);
    }

    /**
     * Three placeholders: the person at {0}, the file number at {1} and the date at {2}.
     */
    public static String fileUnEffectiveTip(String personName, String fileNumber, String date) {
        return load("{0}的考勤档案{1}在{2}尚未生效。", "SwShiftBillKDString_32",
                personName, fileNumber, date);
    }

    public static String fileStopAttTip(String personName, String fileNumber, String date) {
        return load("{0}的考勤档案{1}在{2}已停止考勤。", "SwShiftBillKDString_33",
                personName, fileNumber, date);
    }

    /**
     * Both bounds arrive as finished date texts; they fill {0} and {1} of the range.
     */
    public static String fileFrozenTip(String frozenStart, String frozenEnd) {
        return load("考勤档案在{0}至{1}期间已冻结。", "SwShiftBillKDString_34", frozenStart,
                frozenEnd);
    }
}
