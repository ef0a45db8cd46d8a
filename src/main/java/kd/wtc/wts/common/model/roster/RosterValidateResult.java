package kd.wtc.wts.common.model.roster;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Outcome of the roster checks: the rows that passed (and may be saved), the failures, the
 * warnings, and the roster log bill they belong to.
 */
public class RosterValidateResult {
    private List<DynamicObject> successList;
    private List<FailMsgVo> failList;
    private final List<FailMsgVo> warnList = new ArrayList<>();
    private long logBillId;

    public RosterValidateResult() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public RosterValidateResult(List<DynamicObject> successList, List<FailMsgVo> failList) {
        this.successList = successList;
        this.failList = failList;
    }

    public List<DynamicObject> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<DynamicObject> successList) {
        this.successList = successList;
    }

    public List<FailMsgVo> getFailList() {
        return failList;
    }

    public void setFailList(List<FailMsgVo> failList) {
        this.failList = failList;
    }

    public List<FailMsgVo> getWarnList() {
        return warnList;
    }

    public long getLogBillId() {
        return logBillId;
    }

    public void setLogBillId(long logBillId) {
        this.logBillId = logBillId;
    }
}
