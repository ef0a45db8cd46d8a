/*
 * Resolves, for each shift-swap query (an attendance file and a date), the swap plan, the swap
 * rule, its calculation entries and the base-setting version that applies on the query date.
 * Queries become plan requests that the plan service fills. The filled plans become rule requests
 * that the rule service fills. The base settings named by all calculation entries are then loaded
 * in one batch over the span of query dates. Every list along the way is built in input order, so
 * position i in each list always belongs to query i.
 */
package kd.wtc.wts.business.sdk;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.sdk.wtc.wts.common.SwRuleCalInfo;
import kd.sdk.wtc.wts.common.SwRuleQuery;
import kd.sdk.wtc.wts.common.SwRuleResp;
import kd.wtc.wtbs.business.web.applybill.commonhelper.UnifyBillCommonHelper;
import kd.wtc.wtbs.business.web.billservice.plan.BillPlanService;
import kd.wtc.wtbs.business.web.billservice.rule.BillRuleService;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.billservice.BillDutyDatePlanInfo;
import kd.wtc.wtbs.common.model.billservice.BillDutyDateRuleInfo;
import kd.wtc.wtbs.common.model.billservice.BillRuleField;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 提供SDK接口的运算过程的方法
 */
public class SWApplySdkHelper {

	/**
	 * 获取调班方案、规则及规则计算明细对应的基础设置
	 */
	public List<SwRuleResp> fillSWRuleInfo(List<SwRuleQuery> swRuleQueryList) {
		// Null or empty input returns an empty list before any service is created or queried.
		if (CollectionUtils.isEmpty(swRuleQueryList)) {
			return Collections.emptyList();
		}

		BillPlanService planService = new BillPlanService();

		// Query dates are cut to the start of the day here, so the plan lookup, the rule lookup
		// and the min/max range below all work on whole days.
		List<BillDutyDatePlanInfo> billDutyDatePlanInfos = convertToBillDutyDatePlanInfo(swRuleQueryList);
		planService.fillPlanByAttFileAndDate(billDutyDatePlanInfos, AttFileScheduleEnum.SWSHIFT,
				"wtp_swshiftplan");
		// Each rule request reuses the filled plan at the same index; the rule service then fills
		// rule and calculation entries using the field names set below.
		List<BillDutyDateRuleInfo> billDutyDateRuleInfos = convertToRuleParam(billDutyDatePlanInfos, swRuleQueryList);
		BillRuleService ruleService = new BillRuleService();
		BillRuleField field = new BillRuleField();
		field.setRuleEntityName("wtp_swshiftrule");
		field.setRuleInPlan("swshiftrule");
		field.setRuleCalEntryKeyName("entryentity");
		field.setLimitJsonKeyName("limitscope");
		field.setBillType(UnifyBillEnum.SWSHIFT.name());
		ruleService.fillRuleCalByRetrieval(billDutyDateRuleInfos, PlanSceneEnum.SWS,
				field, true);

		Tuples.Tuple2<Date, Date> minAndMax = minAndMax(billDutyDateRuleInfos);

		// Gathers the distinct ids of every base setting named by any calculation entry, so all
		// their versions can be read in one query; entries without a base setting add nothing.
		Set<Long> allBaseSet = new HashSet<>(16);
		for (BillDutyDateRuleInfo billDutyDateRuleInfo : billDutyDateRuleInfos) {
			List<DynamicObject> ruleCalList = billDutyDateRuleInfo.getRuleCalList();
			if (CollectionUtils.isEmpty(ruleCalList)) {
				continue;
			}
			for (DynamicObject dynamicObject : ruleCalList) {
				DynamicObject swBaseSet = dynamicObject.getDynamicObject("swshiftbaseset");
				if (swBaseSet == null) {
					continue;
				}
				allBaseSet.add(swBaseSet.getLong("id"));
			}
		}

		// One batch load of the versions of those base settings between the earliest and latest
		// query date, reused for every query below instead of one query per entry.
		DynamicObject[] allSeqHisDys = UnifyBillCommonHelper.getAllSeqHisDys("wtp_swshiftbaseset", minAndMax.item1, minAndMax.item2, allBaseSet);

		List<SwRuleResp> result = Lists.newArrayListWithExpectedSize(swRuleQueryList.size());
		for (int index = 0; index < swRuleQueryList.size(); index++) {
			SwRuleResp swRuleResp = new SwRuleResp();
			SwRuleQuery swRuleQuery = swRuleQueryList.get(index);
			swRuleResp.setSwRuleQuery(swRuleQuery);
			// Same index as the query, because convertToRuleParam keeps the input order.
			BillDutyDateRuleInfo billDutyDateRuleInfo = billDutyDateRuleInfos.get(index);

			List<DynamicObject> ruleCalList = billDutyDateRuleInfo.getRuleCalList();

			if (CollectionUtils.isEmpty(ruleCalList)) {
				swRuleResp.setSwRuleCalInfoParams(Collections.emptyList());
				ruleCalList = Collections.emptyList();
			}

			swRuleResp.setPlanDy(billDutyDateRuleInfo.getPlanDy());
			swRuleResp.setRuleDy(billDutyDateRuleInfo.getRuleDy());

			List<SwRuleCalInfo> swRuleCalInfos = new ArrayList<>(10);
			for (DynamicObject dynamicObject : ruleCalList) {
				SwRuleCalInfo calInfoParam = new SwRuleCalInfo();
				// Picks, from the preloaded versions, the version of this entry's base setting
				// that applies on the query's own date.
				DynamicObject baseSet = UnifyBillCommonHelper.getSeqHisDyByDate(HistoryEntityUtils.getDynamicObjectFieldId(dynamicObject, "swshiftbaseset"), swRuleQuery.getQueryDate(), Lists.newArrayList(allSeqHisDys));
				calInfoParam.setRuleEntryCalDy(dynamicObject);
				calInfoParam.setBaseSetDy(baseSet);
				swRuleCalInfos.add(calInfoParam);
			}
			swRuleResp.setSwRuleCalInfoParams(swRuleCalInfos);
			result.add(swRuleResp);
		}
		return result;
	}

	/**
	 * Finds the earliest and latest non-null query date. Min starts from the utility's maximum end
	 * date and max from its minimum end date, so any query date inside those bounds moves them.
	 * With a single query on one day, min and max both become that day.
	 */
	private Tuples.Tuple2<Date, Date> minAndMax(List<BillDutyDateRuleInfo> billDutyDateRuleInfos) {
		Date min = WTCDateUtils.getDayStart(WTCDateUtils.getMaxEndDate());
		Date max = WTCDateUtils.getDayStart(WTCDateUtils.getMinEndDate());

		for (BillDutyDateRuleInfo billDutyDateRuleInfo : billDutyDateRuleInfos) {
			Date queryDate = billDutyDateRuleInfo.getQueryDate();
			if (queryDate == null) {
				continue;
			}
			if (queryDate.before(min)) {
				min = queryDate;
			}
			if (queryDate.after(max)) {
				max = queryDate;
			}
		}
		return new Tuples.Tuple2<>(min, max);
	}

	/**
	 * Builds one rule request per query, in input order, from the plan request at the same index;
	 * the two lists must therefore have equal length and the same order.
	 */
	private List<BillDutyDateRuleInfo> convertToRuleParam(List<BillDutyDatePlanInfo> billDutyDatePlanInfos,
											   List<SwRuleQuery> swRuleQueryList) {
		List<BillDutyDateRuleInfo> result = new ArrayList<>(10);
		for (int index = 0; index < swRuleQueryList.size(); index++) {
			SwRuleQuery swRuleQuery = swRuleQueryList.get(index);
			BillDutyDatePlanInfo billDutyDatePlanInfo = billDutyDatePlanInfos.get(index);
			BillDutyDateRuleInfo billDutyDateRuleInfo = new BillDutyDateRuleInfo(billDutyDatePlanInfo.getAttFileBoId(), billDutyDatePlanInfo.getQueryDate(), billDutyDatePlanInfo.getPlanDy(), null);

			DynamicObject swBillDy = swRuleQuery.getSwBillDy();
			// When the query carries a bill, the bill, the entry key and the entry index go with
			// the request; otherwise only the file, date and plan are passed.
			if (swBillDy != null) {
				billDutyDateRuleInfo.setBillDy(swBillDy);
				billDutyDateRuleInfo.setEntryKey("entryentity");
				billDutyDateRuleInfo.setEntryIndex(swRuleQuery.getEntryIndex());
			}
			result.add(billDutyDateRuleInfo);
		}

		return result;
	}

	/**
	 * Creates one plan request per query from the file id and the query date cut to the start of
	 * the day.
	 */
	private List<BillDutyDatePlanInfo> convertToBillDutyDatePlanInfo(List<SwRuleQuery> swRuleQueryList) {
		List<BillDutyDatePlanInfo> result = new ArrayList<>(10);
		for (SwRuleQuery swRuleQuery : swRuleQueryList) {
			BillDutyDatePlanInfo billDutyDatePlanInfo = new BillDutyDatePlanInfo(swRuleQuery.getAttFileBoId(),
					WTCDateUtils.getDayStart(swRuleQuery.getQueryDate()));
			result.add(billDutyDatePlanInfo);
		}
		return result;
	}
}
