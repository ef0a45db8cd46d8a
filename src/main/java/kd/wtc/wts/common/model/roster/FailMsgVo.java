/*
 * Holds one roster row's check outcome as a plain bean with no logic of its own. The five-argument
 * constructor fixes whose row it is, the day, the roster type and the shift, while the check's
 * type, message and level are filled afterwards through setters.
 */
package kd.wtc.wts.common.model.roster;

import java.io.Serializable;

/**
 * One roster row that failed (or, with msg level "1", only warns) a check: whose row it is, which
 * check and the message.
 */
public class FailMsgVo implements Serializable {
    /**
     * Fixed, so serialised instances stay readable after recompiles that keep the fields
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, so an unknown person or file can be left null, unlike the primitive ids of RosterBO.
     */
    private Long attPersonId;
    private Long attFileBaseBoId;
    /** yyyy-MM-dd */
    private String rosterDate;
    private String rosterType;
    private Long shiftBoId;
    private String failMsg;
    private String validateType;
    private String msgLevel;

    /**
     * Leaves every field null; all of them are then filled through the setters.
     */
    public FailMsgVo() {
    }

    /**
     * Takes the row's identity only; failMsg, validateType and msgLevel stay null until their
     * setters run.
     */
    public FailMsgVo(Long attPersonId, Long attFileBaseBoId, String rosterDate, String rosterType, Long shiftBoId) {
        this.attPersonId = attPersonId;
        this.attFileBaseBoId = attFileBaseBoId;
        this.rosterDate = rosterDate;
        this.rosterType = rosterType;
        this.shiftBoId = shiftBoId;
    }

    public Long getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(Long attPersonId) {
        this.attPersonId = attPersonId;
    }

    public Long getAttFileBaseBoId() {
        return attFileBaseBoId;
    }

    public void setAttFileBaseBoId(Long attFileBaseBoId) {
        this.attFileBaseBoId = attFileBaseBoId;
    }

    public String getRosterDate() {
        return rosterDate;
    }

    public void setRosterDate(String rosterDate) {
        this.rosterDate = rosterDate;
    }

    public String getRosterType() {
        return rosterType;
    }

    public void setRosterType(String rosterType) {
        this.rosterType = rosterType;
    }

    public Long getShiftBoId() {
        return shiftBoId;
    }

    public void setShiftBoId(Long shiftBoId) {
        this.shiftBoId = shiftBoId;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public String getValidateType() {
        return validateType;
    }

    public void setValidateType(String validateType) {
        this.validateType = validateType;
    }

    public String getMsgLevel() {
        return msgLevel;
    }

    public void setMsgLevel(String msgLevel) {
        this.msgLevel = msgLevel;
    }
}
