// Stand-in of a neighbouring module: starts distributed tasks; here they run in the calling JVM, with no progress form.
package kd.wtc.wtbs.business.task.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import com.google.common.base.Throwables;

import kd.bos.context.RequestContext;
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
        runOnOwnThread(() -> executor.execute(request), "task-" + request.getTaskId());
    }

    /**
     * A task does not share the caller's thread state: it runs on a thread of its own, with a copy of the
     * caller's request context, and the caller waits for it; its failure is thrown to the caller.
     */
    private static void runOnOwnThread(Runnable job, String name) {
        RequestContext caller = RequestContext.get();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            RequestContext context = new RequestContext();
            context.setCurrUserId(caller.getCurrUserId());
            context.setOrgId(caller.getOrgId());
            RequestContext.set(context);
            job.run();
        }, name);
        thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + name, e);
        }
        if (failure.get() != null) {
            Throwables.throwIfUnchecked(failure.get());
            throw new IllegalStateException(failure.get());
        }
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
