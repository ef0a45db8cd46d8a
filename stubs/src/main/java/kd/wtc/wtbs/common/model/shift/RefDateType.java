// Stand-in of a neighbouring module: the day a shift time refers to, by the code a shift stores.
package kd.wtc.wtbs.common.model.shift;

public enum RefDateType {
    TODAY("0");

    public final String code;

    RefDateType(String code) {
        this.code = code;
    }
}
