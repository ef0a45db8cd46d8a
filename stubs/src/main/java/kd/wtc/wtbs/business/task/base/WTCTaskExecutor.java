// Stand-in of a neighbouring module: the executor of a task category, registered by the project that owns it.
package kd.wtc.wtbs.business.task.base;

import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;

/**
 * Implemented by the project's class named for the category in the resource task-executors.properties
 * (category=class name); it needs a public no-argument constructor.
 */
public interface WTCTaskExecutor {

    void execute(WTCTaskRequestStd request);
}
