// Stand-in of a neighbouring module: the bill rules of plans and their calculation entries.
package kd.wtc.wtbs.business.web.billservice.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.model.billservice.BillDutyDateRuleInfo;
import kd.wtc.wtbs.common.model.billservice.BillRuleField;

/**
 * A calculation entry's limit scope is a flat JSON object of bill-entry fields and the values they may
 * take, comma separated, e.g. {"swtype":"2,3","fromrostertype":"0"}; an empty scope fits every entry.
 */
public class BillRuleService {
    private static final Log LOG = LogFactory.getLog(BillRuleService.class);
    private static final Pattern LIMIT_ITEM = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * Sets on each request its plan's rule and the rule's calculation entries, in entry order; with
     * retrieval, and a bill entry on the request, only the entries whose limit scope the bill entry fits.
     * A request without a rule keeps no list (null).
     */
    public void fillRuleCalByRetrieval(List<BillDutyDateRuleInfo> infos, PlanSceneEnum scene, BillRuleField field,
            boolean retrieval) {
        LOG.info("BillRuleService.fillRuleCalByRetrieval:{},{},{}", scene, field.getBillType(), infos.size());
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper(field.getRuleEntityName());
        for (BillDutyDateRuleInfo info : infos) {
            long ruleId = WTCDynamicObjectUtils.getBaseDataId(info.getPlanDy(), field.getRuleInPlan());
            DynamicObject ruleDy = ruleId == 0L ? null : ruleHelper.loadDynamicObject(ruleId);
            info.setRuleDy(ruleDy);
            if (ruleDy == null) {
                continue;
            }
            List<DynamicObject> ruleCalList = new ArrayList<>();
            DynamicObject billEntryDy = retrieval ? billEntry(info) : null;
            for (DynamicObject calDy : ruleDy.getDynamicObjectCollection(field.getRuleCalEntryKeyName())) {
                if (billEntryDy == null || fits(billEntryDy, calDy.getString(field.getLimitJsonKeyName()))) {
                    ruleCalList.add(calDy);
                }
            }
            info.setRuleCalList(ruleCalList);
        }
    }

    private static DynamicObject billEntry(BillDutyDateRuleInfo info) {
        if (info.getBillDy() == null || info.getEntryKey() == null) {
            return null;
        }
        DynamicObjectCollection entries = info.getBillDy().getDynamicObjectCollection(info.getEntryKey());
        return info.getEntryIndex() < entries.size() ? entries.get(info.getEntryIndex()) : null;
    }

    private static boolean fits(DynamicObject billEntryDy, String limitScope) {
        if (limitScope == null) {
            return true;
        }
        Matcher matcher = LIMIT_ITEM.matcher(limitScope);
        while (matcher.find()) {
            String value = billEntryDy.getString(matcher.group(1));
            boolean allowed = false;
            for (String item : matcher.group(2).split(",")) {
                allowed |= item.trim().equals(value);
            }
            if (!allowed) {
                return false;
            }
        }
        return true;
    }
}
