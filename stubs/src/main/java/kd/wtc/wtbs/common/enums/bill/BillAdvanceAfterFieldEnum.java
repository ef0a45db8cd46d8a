// Stand-in of a neighbouring module: the base-set fields of a submit-time check.
package kd.wtc.wtbs.common.enums.bill;

/** CTRL: the switch, OFFSET: the limit number, UNIT: its unit (BaseSetUnitTypeEnum). */
public enum BillAdvanceAfterFieldEnum {
    CTRL, OFFSET, UNIT
}
