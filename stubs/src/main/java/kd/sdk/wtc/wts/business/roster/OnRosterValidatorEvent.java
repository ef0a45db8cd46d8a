// Stand-in of the SDK: the event of RosterValidatorExtPlugin, the rows in effect after the operation and the plugins' result.
package kd.sdk.wtc.wts.business.roster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OnRosterValidatorEvent {
    private List<DynamicObject> dynamicObjectList;
    private String operateType;
    private Long rosterLogId;
    private Map<String, Object> paramMap;
    private List<DynamicObject> originalRosterData;
    private DynamicObject[] alreadyExistPersonRosterData;
    private Map<Long, Map<String, Long>> fileAndRosterDateWithShiftVid;
    private final Map<Long, Map<String, String>> result = new HashMap<>(16);

    public void setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectList = dynamicObjectList;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public void setRosterLogId(Long rosterLogId) {
        this.rosterLogId = rosterLogId;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public void setOriginalRosterData(List<DynamicObject> originalRosterData) {
        this.originalRosterData = originalRosterData;
    }

    public void setAlreadyExistPersonRosterData(DynamicObject[] alreadyExistPersonRosterData) {
        this.alreadyExistPersonRosterData = alreadyExistPersonRosterData;
    }

    public Map<Long, Map<String, Long>> getFileAndRosterDateWithShiftVid() {
        return fileAndRosterDateWithShiftVid;
    }

    public void setFileAndRosterDateWithShiftVid(Map<Long, Map<String, Long>> fileAndRosterDateWithShiftVid) {
        this.fileAndRosterDateWithShiftVid = fileAndRosterDateWithShiftVid;
    }

    /** File boid to "yyyy-MM-dd" to the message of a failed day; the plugins fill it. */
    public Map<Long, Map<String, String>> getResult() {
        return result;
    }
}
