// Stand-in of a neighbouring module: a rule request of a bill service: file, day, plan and optionally the bill entry.
package kd.wtc.wtbs.common.model.billservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDutyDateRuleInfo {
    private final Long attFileBoId;
    private final Date queryDate;
    private final DynamicObject planDy;
    private DynamicObject ruleDy;
    private List<DynamicObject> ruleCalList;
    private DynamicObject billDy;
    private String entryKey;
    private int entryIndex;

    public BillDutyDateRuleInfo(Long attFileBoId, Date queryDate, DynamicObject planDy, DynamicObject ruleDy) {
        this.attFileBoId = attFileBoId;
        this.queryDate = queryDate;
        this.planDy = planDy;
        this.ruleDy = ruleDy;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public DynamicObject getPlanDy() {
        return planDy;
    }

    public DynamicObject getRuleDy() {
        return ruleDy;
    }

    public void setRuleDy(DynamicObject ruleDy) {
        this.ruleDy = ruleDy;
    }

    /** The rule's calculation entries that apply to the request. */
    public List<DynamicObject> getRuleCalList() {
        return ruleCalList;
    }

    public void setRuleCalList(List<DynamicObject> ruleCalList) {
        this.ruleCalList = ruleCalList;
    }

    public DynamicObject getBillDy() {
        return billDy;
    }

    public void setBillDy(DynamicObject billDy) {
        this.billDy = billDy;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int getEntryIndex() {
        return entryIndex;
    }

    public void setEntryIndex(int entryIndex) {
        this.entryIndex = entryIndex;
    }
}
