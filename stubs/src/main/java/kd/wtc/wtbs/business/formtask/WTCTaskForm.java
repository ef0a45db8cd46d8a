// Stand-in of a neighbouring module: what the progress form of a distributed task shows and runs.
package kd.wtc.wtbs.business.formtask;

import kd.bos.form.CloseCallBack;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;

public class WTCTaskForm {
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean canStop;
    private boolean canBackground;
    private WTCTaskRequestStd taskRequest;
    private String clickClassName;

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public WTCTaskRequestStd getTaskRequest() {
        return taskRequest;
    }

    public void setTaskRequest(WTCTaskRequestStd taskRequest) {
        this.taskRequest = taskRequest;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    @Override
    public String toString() {
        return "WTCTaskForm{caption=" + caption + ", closeCallBack=" + closeCallBack + ", canStop=" + canStop
                + ", canBackground=" + canBackground + ", clickClassName=" + clickClassName + '}';
    }
}
