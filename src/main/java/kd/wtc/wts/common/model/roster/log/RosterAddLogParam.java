package kd.wtc.wts.common.model.roster.log;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;

/**
 * One roster operation as its log and its background task see it: the files and dates it covers,
 * the operation and its input (operateInfo: a CycleRosterBO, CopyRosterBO, SyncRosterParam, ... or a
 * list of RosterAdminOrgModel). It is serialised into the task's parameters, so operateInfo and
 * the param map's values must be Serializable. checkRightAppId names the app whose rights apply
 * (null: the default one).
 */
public class RosterAddLogParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String CONTROL_FILE_VERSION_RIGHT = "wtc_roster_control_file_version_right";

    public long orgId;
    public List<Long> attFileBaseIds;
    public Date startDate;
    public Date endDate;
    public RosterOpTypeEnum operateType;
    public Object operateInfo;
    public String desc;
    /** Who started the operation, e.g. "2" for the attendance file's automatic sync. */
    public String source;
    public Long rosterLogId;
    /** The chunk (wts_rostersubtask) of a background task that saves under the log; 0 outside a task. */
    public long subTaskId;
    private String checkRightAppId;
    private final Map<String, Object> paramMap = new HashMap<>();
    private final Set<String> ignoreValidaTypes = new HashSet<>();

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    /** The roster checks (RosterValidTypeEnum valid types) that this operation skips. */
    public Set<String> getIgnoreValidaTypes() {
        return ignoreValidaTypes;
    }

    public boolean isControlFileVersionRight() {
        return !"false".equals(paramMap.get(CONTROL_FILE_VERSION_RIGHT));
    }

    @Override
    public String toString() {
        return operateType + " files=" + (attFileBaseIds == null ? 0 : attFileBaseIds.size()) + " " + startDate + "~"
                + endDate + " log=" + rosterLogId;
    }
}
