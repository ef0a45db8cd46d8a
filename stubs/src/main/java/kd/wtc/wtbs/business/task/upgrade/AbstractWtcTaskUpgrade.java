// Stand-in of the platform: the base of an upgrade task; the platform calls process(Map).
package kd.wtc.wtbs.business.task.upgrade;

import java.util.Map;

public abstract class AbstractWtcTaskUpgrade {

    protected abstract String getJobId();

    protected abstract String getScheduleId();

    protected abstract boolean process();

    /** The entry the platform calls with the job's parameters; without an override, process(). */
    protected boolean process(Map<String, Object> params) {
        return process();
    }

    /** What the platform does to run the task: returns whether it succeeded. */
    public boolean execute(Map<String, Object> params) {
        return process(params);
    }
}
