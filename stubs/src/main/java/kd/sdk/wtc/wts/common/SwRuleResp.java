// Stand-in of the platform SDK: the shift-swap plan, rule and calculation entries that answer a SwRuleQuery.
package kd.sdk.wtc.wts.common;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SwRuleResp implements Serializable {
    private static final long serialVersionUID = 1L;
    private SwRuleQuery swRuleQuery;
    private DynamicObject planDy;
    private DynamicObject ruleDy;
    private List<SwRuleCalInfo> swRuleCalInfoParams;

    public SwRuleQuery getSwRuleQuery() {
        return swRuleQuery;
    }

    public void setSwRuleQuery(SwRuleQuery swRuleQuery) {
        this.swRuleQuery = swRuleQuery;
    }

    public DynamicObject getPlanDy() {
        return planDy;
    }

    public void setPlanDy(DynamicObject planDy) {
        this.planDy = planDy;
    }

    public DynamicObject getRuleDy() {
        return ruleDy;
    }

    public void setRuleDy(DynamicObject ruleDy) {
        this.ruleDy = ruleDy;
    }

    public List<SwRuleCalInfo> getSwRuleCalInfoParams() {
        return swRuleCalInfoParams;
    }

    public void setSwRuleCalInfoParams(List<SwRuleCalInfo> swRuleCalInfoParams) {
        this.swRuleCalInfoParams = swRuleCalInfoParams;
    }
}
