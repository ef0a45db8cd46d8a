// Stand-in of a neighbouring module: the answer of one submit-time check and the limit it applied.
package kd.wtc.wtbs.common.model.billservice;

public class BillServiceAdvAfterResp {
    private final boolean passCheck;
    private final int limitNum;
    private final String limitUnit;
    private final BillPeriodInfoResp billPeriodInfoResp;

    public BillServiceAdvAfterResp(boolean passCheck, int limitNum, String limitUnit,
            BillPeriodInfoResp billPeriodInfoResp) {
        this.passCheck = passCheck;
        this.limitNum = limitNum;
        this.limitUnit = limitUnit;
        this.billPeriodInfoResp = billPeriodInfoResp;
    }

    public boolean isPassCheck() {
        return passCheck;
    }

    public int getLimitNum() {
        return limitNum;
    }

    public String getLimitUnit() {
        return limitUnit;
    }

    /** The period answer when the unit is the attendance period, else null. */
    public BillPeriodInfoResp getBillPeriodInfoResp() {
        return billPeriodInfoResp;
    }
}
