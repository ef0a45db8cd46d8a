// Stand-in of a neighbouring module: who started a task.
package kd.wtc.wtbs.business.task.common;

public enum WTCSource {
    MANUAL("0");

    public final String code;

    WTCSource(String code) {
        this.code = code;
    }
}
