package kd.wtc.wts.common.constants.roster;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the roster module. Patterns marked MessageFormat or String.format are filled by callers.
 */
public enum RosterKDString {
    TIP_NOT_RELATED_WORKSCH("考勤档案未关联工作日程表。", "RosterKDString_1"),
    ERR_TASK_SUBMIT("排班任务执行失败，请重试。", "RosterKDString_2"),
    SWS_BILL_AUDIT_TIP("当日存在审批中的调班单，不可修改排班。", "RosterKDString_3"),
    /** MessageFormat: {0} shift name, {1} roster date, {2} the neighbouring dates. */
    SHIFT_OVERLAP_VALID_STRING("{1}的班次{0}与{2}的班次时间重叠。", "RosterKDString_4"),
    /** MessageFormat: {0} roster date, {1} shift name. */
    EFF_FIRST_START_DATE_STRING("{0}早于班次{1}的首次生效日期。", "RosterKDString_5"),
    /** String.format: org name, date, shift name. */
    TIP_ORG_ROSTER_INVALID_SHIFT("%s: %s的班次%s未生效。", "RosterKDString_6"),
    /** String.format: org name, date. */
    TIP_ORG_ROSTER_LOCKED("%s: %s的排班已锁定。", "RosterKDString_7"),
    /** String.format: org name, date, neighbouring date. */
    TIP_ORG_ROSTER_TIME_OVERLAP("%s: %s的班次与%s的班次时间重叠。", "RosterKDString_8"),
    OP_ROSTER("排班", "RosterKDString_9"),
    OP_COPY_ROSTER("复制排班", "RosterKDString_10"),
    OP_CYCLE_ROSTER("周期排班", "RosterKDString_11"),
    OP_IMPORT_ROSTER("导入排班", "RosterKDString_12"),
    OP_SYNC_ROSTER("同步排班", "RosterKDString_13"),
    OP_SW_SHIFT("调班", "RosterKDString_14"),
    PLAN_ROSTER("计划", "RosterKDString_15"),
    ACTUAL_ROSTER("实际", "RosterKDString_16");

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
