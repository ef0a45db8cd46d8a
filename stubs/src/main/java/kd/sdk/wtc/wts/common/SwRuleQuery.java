// Stand-in of the platform SDK: a query of the shift-swap rule of an attendance file on a day, optionally for a bill entry.
package kd.sdk.wtc.wts.common;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class SwRuleQuery implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long attFileBoId;
    private final Date queryDate;
    private final DynamicObject swBillDy;
    private final int entryIndex;

    public SwRuleQuery(Long attFileBoId, Date queryDate) {
        this(attFileBoId, queryDate, null, 0);
    }

    /** The bill and the index of its entry in "entryentity" let the rule pick the calculation entries that fit it. */
    public SwRuleQuery(Long attFileBoId, Date queryDate, DynamicObject swBillDy, int entryIndex) {
        this.attFileBoId = attFileBoId;
        this.queryDate = queryDate;
        this.swBillDy = swBillDy;
        this.entryIndex = entryIndex;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public DynamicObject getSwBillDy() {
        return swBillDy;
    }

    public int getEntryIndex() {
        return entryIndex;
    }
}
