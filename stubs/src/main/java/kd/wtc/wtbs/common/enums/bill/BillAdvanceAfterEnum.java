// Stand-in of a neighbouring module: the submit-time checks of a bill base set.
package kd.wtc.wtbs.common.enums.bill;

/** ADVANCE: the earliest submit before the day; MAX_ADVANCE: the latest submit before it; AFTER: the latest after it. */
public enum BillAdvanceAfterEnum {
    ADVANCE, MAX_ADVANCE, AFTER
}
