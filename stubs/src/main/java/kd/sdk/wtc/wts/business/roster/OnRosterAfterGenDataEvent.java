// Stand-in of the SDK: the event of RosterAfterGenDataExtPlugin, the generated rows and the operation.
package kd.sdk.wtc.wts.business.roster;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OnRosterAfterGenDataEvent {
    private List<DynamicObject> rosterDataDys;
    private List<Long> attFileBoIds;
    private Object operateInfoObj;
    private String operateType;
    private Date startDate;
    private Date endDate;
    private Map<String, Object> paramMap;

    public List<DynamicObject> getRosterDataDys() {
        return rosterDataDys;
    }

    public void setRosterDataDys(List<DynamicObject> rosterDataDys) {
        this.rosterDataDys = rosterDataDys;
    }

    public void setAttFileBoIds(List<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public void setOperateInfoObj(Object operateInfoObj) {
        this.operateInfoObj = operateInfoObj;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
