// Stand-in of a neighbouring module: starts distributed tasks; here they run in the calling JVM, with no progress form.
package kd.wtc.wtbs.business.task.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;

public class WTCDistributeTaskHelper {
    private static final Log LOG = LogFactory.getLog(WTCDistributeTaskHelper.class);
    private static final String EXECUTORS = "task-executors.properties";

    private WTCDistributeTaskHelper() {
    }

    public static void runTaskBackground(String appNumber, WTCTaskForm taskForm) {
        LOG.info("runTaskBackground:{},{}", appNumber, taskForm);
        run(taskForm.getTaskRequest());
    }

    public static void showProgress(IFormView view, CloseCallBack closeCallBack, String jobName, String category,
            WTCTaskForm taskForm) {
        LOG.info("showProgress:{},{},{}", jobName, category, taskForm);
        run(taskForm.getTaskRequest());
    }

    /** Runs the request by the executor registered for its category; without one it only logs. */
    private static void run(WTCTaskRequestStd request) {
        String className = executors().getProperty(request.getCategory());
        if (className == null || className.trim().isEmpty()) {
            LOG.warn("No task executor registered for category {}, task {} not run", request.getCategory(),
                    request.getTaskId());
            return;
        }
        WTCTaskExecutor executor;
        try {
            executor = (WTCTaskExecutor) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the task executor " + className, e);
        }
        executor.execute(request);
    }

    private static Properties executors() {
        Properties properties = new Properties();
        try (InputStream in = WTCDistributeTaskHelper.class.getClassLoader().getResourceAsStream(EXECUTORS)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + EXECUTORS, e);
        }
        return properties;
    }
}
