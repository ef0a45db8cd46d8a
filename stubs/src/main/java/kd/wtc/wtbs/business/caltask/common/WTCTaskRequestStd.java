// Stand-in of a neighbouring module: the request of a distributed calculation task.
package kd.wtc.wtbs.business.caltask.common;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WTCTaskRequestStd implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long taskId;
    private String version;
    private String category;
    private long creatorId;
    private String source;
    private boolean trial;
    private Date startDate;
    private Date endDate;
    private String desc;
    private String appId;
    private List<?> detail;
    private Map<String, Object> params;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDetail(List<?> detail) {
        this.detail = detail;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "WTCTaskRequestStd{taskId=" + taskId + ", version=" + version + ", category=" + category
                + ", creatorId=" + creatorId + ", source=" + source + ", trial=" + trial + ", desc=" + desc
                + ", appId=" + appId + ", detail=" + detail + ", params=" + params + '}';
    }
}
