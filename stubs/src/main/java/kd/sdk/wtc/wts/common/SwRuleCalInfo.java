// Stand-in of the platform SDK: a calculation entry of a shift-swap rule with the base-set version of the query day.
package kd.sdk.wtc.wts.common;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class SwRuleCalInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObject ruleEntryCalDy;
    private DynamicObject baseSetDy;

    public DynamicObject getRuleEntryCalDy() {
        return ruleEntryCalDy;
    }

    public void setRuleEntryCalDy(DynamicObject ruleEntryCalDy) {
        this.ruleEntryCalDy = ruleEntryCalDy;
    }

    public DynamicObject getBaseSetDy() {
        return baseSetDy;
    }

    public void setBaseSetDy(DynamicObject baseSetDy) {
        this.baseSetDy = baseSetDy;
    }
}
