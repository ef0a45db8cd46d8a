package kd.wtc.wts.common.enums.roster;

import kd.wtc.wts.common.constants.roster.RosterKDString;

/**
 * A roster operation. The code is also the type of the background roster task; the detail code is
 * what extension plugins and the date-type rules see; the operate name fills the "不可%s" texts.
 */
public enum RosterOpTypeEnum {
    BATCH_ROSTER_PERSON("1", "batchrosterperson", RosterKDString.OP_ROSTER),
    BATCH_ROSTER_ADMINORG("2", "batchrosteradminorg", RosterKDString.OP_ROSTER),
    COPY_ROSTER_PERSON("3", "copyrosterperson", RosterKDString.OP_COPY_ROSTER),
    CYCLE_ROSTER_PERSON("4", "cyclerosterperson", RosterKDString.OP_CYCLE_ROSTER),
    TABLE_IMPORT_PERSON("5", "tableimportperson", RosterKDString.OP_IMPORT_ROSTER),
    LIST_IMPORT_PERSON("6", "listimportperson", RosterKDString.OP_IMPORT_ROSTER),
    SYNC_ROSTER_FROM_ROSTERVIEW("7", "syncrosterfromrosterview", RosterKDString.OP_SYNC_ROSTER),
    SYNC_ROSTER_FROM_WORKSCH("8", "syncrosterfromworksch", RosterKDString.OP_SYNC_ROSTER),
    SYNC_ROSTER_FROM_ATTFILE("9", "syncrosterfromattfile", RosterKDString.OP_SYNC_ROSTER),
    SYNC_ROSTER_FROM_ATTFILE_AUTO("10", "syncrosterfromattfileauto", RosterKDString.OP_SYNC_ROSTER),
    SW_SHIFT_BILL("11", "swshiftbill", RosterKDString.OP_SW_SHIFT);

    private final String code;
    private final String detailCode;
    private final RosterKDString operateName;

    RosterOpTypeEnum(String code, String detailCode, RosterKDString operateName) {
        this.code = code;
        this.detailCode = detailCode;
        this.operateName = operateName;
    }

    public String getCode() {
        return code;
    }

    public String getDetailCode() {
        return detailCode;
    }

    public RosterKDString getOperateName() {
        return operateName;
    }
}
