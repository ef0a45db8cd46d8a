// Stand-in of a neighbouring module: the kinds of schedule linked to an attendance file, by the key of their ref field.
package kd.wtc.wtbs.common.enums;

public enum AttFileScheduleEnum {
    WS("ws"), SWSHIFT("swshiftplan");

    private final String key;

    AttFileScheduleEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
