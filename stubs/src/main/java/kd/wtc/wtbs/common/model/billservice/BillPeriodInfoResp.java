// Stand-in of a neighbouring module: the answer of a check in attendance periods.
package kd.wtc.wtbs.common.model.billservice;

public class BillPeriodInfoResp {
    private final boolean passPeriodExistCheck;
    private final String tipInfo;

    public BillPeriodInfoResp(boolean passPeriodExistCheck, String tipInfo) {
        this.passPeriodExistCheck = passPeriodExistCheck;
        this.tipInfo = tipInfo;
    }

    /** Whether the days fall in a known period. */
    public boolean isPassPeriodExistCheck() {
        return passPeriodExistCheck;
    }

    /** The failure text, empty when the check passed. */
    public String getTipInfo() {
        return tipInfo;
    }
}
