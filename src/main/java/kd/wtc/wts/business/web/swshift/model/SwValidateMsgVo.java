package kd.wtc.wts.business.web.swshift.model;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

/**
 * One failed check of a shift swap bill: the bill, the entry row when the check is about one (id and
 * seq, else 0), the text, the check's type code and the level.
 */
public class SwValidateMsgVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long billId;
    private final String failMsg;
    private final String validateType;
    private long entryId;
    private int entrySeq;
    private ErrorLevel errorLevel = ErrorLevel.Error;

    private SwValidateMsgVo(Long billId, String failMsg, String validateType) {
        this.billId = billId;
        this.failMsg = failMsg;
        this.validateType = validateType;
    }

    public static SwValidateMsgVo of(long billId, String failMsg, String validateType) {
        return new SwValidateMsgVo(billId, failMsg, validateType);
    }

    public Long getBillId() {
        return billId;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public String getValidateType() {
        return validateType;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String toString() {
        return "SwValidateMsgVo{" + billId + '/' + entrySeq + ' ' + validateType + ' ' + errorLevel + ": " + failMsg
                + '}';
    }
}
