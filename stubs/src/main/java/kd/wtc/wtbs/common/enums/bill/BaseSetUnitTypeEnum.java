// Stand-in of a neighbouring module: the units of a base-set time limit (the values of its unit combos).
package kd.wtc.wtbs.common.enums.bill;

public enum BaseSetUnitTypeEnum {
    DAY("D"), HOUR("H"), PERIOD("P");

    private final String code;

    BaseSetUnitTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
