// Stand-in of a neighbouring module: the bill types of the unified bill services.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyBillEnum {
    SWSHIFT
}
