/*
 * Works out which shift groups and shifts the current user may use, based on the attendance admin
 * organizations that user is permitted to see. The permission is a query filter on an admin-org
 * field, built by getAuthorizedAdminOrgQFilter. A system parameter chooses whether it checks the
 * roster view or the attendance file, and callers can override the app id through the
 * "checkRightAppId" key of paramMap. Link rows in wts_shiftauthorg, which pair a shift group with
 * an admin org, are read through that filter, and the shift entries of wts_shiftgroup then expand
 * the groups into shift ids. The no-argument overloads pass an empty map, so every default
 * applies, and the class holds no state besides the shared instance and the logger.
 */
package kd.wtc.wts.business.web.roster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtbs.business.util.WTCPermUtils;
import kd.wtc.wtbs.business.web.WTCInvokeServiceHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wts.common.constants.roster.RosterConst;
import kd.wtc.wts.common.model.ShiftModel;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

public class ShiftGroupService {
    @SdkDeprecated
    public static ShiftGroupService getInstance() {
        return INSTANCE;
    }

    /**
     * Resolved from WTCAppContextHelper once, when the class is initialized, so every getInstance
     * call returns this same bean.
     */
    private static final ShiftGroupService INSTANCE = WTCAppContextHelper.getBean(ShiftGroupService.class);

    private static final Log LOG = LogFactory.getLog(ShiftGroupService.class);

    @Deprecated
    public Set<Long> getShiftsByGroupIdList() {
        // The permitted group ids come from the link table, filtered by the default permission
        // rule, because this overload passes an empty paramMap.
        Set<Long> shiftGroupIdList = getAdminShiftGroupIds();
        Set<Long> shiftIdList = new HashSet<>(10);
        HRBaseServiceHelper shiftGroupService = new HRBaseServiceHelper("wts_shiftgroup");
        // Each returned group carries its wts_shiftentry collection, which the nested loop below
        // walks.
        DynamicObject[] shiftGroupDyArr = shiftGroupService.query("wts_shiftentry.shift",
                new QFilter[]{new QFilter("id", "in", shiftGroupIdList)});
        // A null or empty result yields an empty set, never null, so callers can iterate without
        // checking.
        if (null == shiftGroupDyArr || shiftGroupDyArr.length == 0) {
            return shiftIdList;
        }
        for (DynamicObject dynamicObject : shiftGroupDyArr) {
            //获取集合实体
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("wts_shiftentry");
            for (DynamicObject shift : collection) {
                // Because the result is a set, a shift that appears in several permitted groups is
                // counted once.
                shiftIdList.add(shift.getLong("shift.id"));
            }
        }
        return shiftIdList;
    }

    @Deprecated
    @SdkDeprecated
    public QFilter getAuthorizedAdminOrgQFilter(String adminOrgIdField) {
        LOG.info("ShiftGroupService.getAuthorizedAdminOrgIds");
        // This always checks against the attendance file, whatever the alone-control parameter
        // says, unlike the paramMap overload below.
        return WTCPermUtils.getPermAdminOrgIdsQFilter(RosterSysParamQueryUtil.getRosterFileRightAppId(),
                "wtp_attfilebase", "affiliateadminorg", "47150e89000000ac", adminOrgIdField);
    }

    /**
     * @Description: 获取当前有权限的admin_org_set，管理员和排班试有权限都判断
     **/
    @Deprecated
    public AuthorizedOrgResult getAuthorizedAdminOrgResult() {
        // The empty map makes the checkRightAppId lookup fall back to its default when alone
        // control is enabled.
        return this.getAuthorizedAdminOrgResult(new HashMap<>(0));
    }

    /**
     * 获取有权限的班次组的id集合
     */
    @Deprecated
    public Set<Long> getAdminShiftGroupIds() {
        return this.getAdminShiftGroupIds(new HashMap<>(0));
    }

    @Deprecated
    public List<ShiftModel> getAuthorizedShiftModels() {
        return RosterService.getInstance().getShiftInfoByGroupId(this.getAdminShiftGroupIds(new HashMap<>(0)));
    }

    /**
     * 获取有权限的班次id
     */
    @Deprecated
    public List<Long> getAuthorizedShiftIds() {
        return this.getAuthorizedShiftIds(new HashMap<>(0));
    }

    /**
     * 获取当前人员有权限考勤管理员和班次组映射关系，key为考勤关联管理组织id，value为班次组id列表
     */
    @Deprecated
    public Map<Long, Set<Long>> getAuthAdminOrgOfShiftGrpMap() {
        return getAuthAdminOrgOfShiftGrpMap(new HashMap<>(0));
    }

    /**
     * Builds a map from admin org to group ids out of the permitted link rows. For example, rows
     * (1,10), (1,11) and (2,10) give {1:{10,11}, 2:{10}}.
     */
    public Map<Long, Set<Long>> getAuthAdminOrgOfShiftGrpMap(Map<String,String> paramMap) {
        HRBaseServiceHelper saoOrgService = new HRBaseServiceHelper("wts_shiftauthorg");
        DynamicObject[] saoDyArr = saoOrgService.queryOriginalArray("shiftgroup,adminorg",
                new QFilter[]{this.getAuthorizedAdminOrgQFilter("adminorg.id",paramMap)});

        // Orgs with no permitted link row never become keys, so callers get null for them, not an
        // empty set.
        Map<Long, Set<Long>> retMap = Maps.newHashMap();
        for (DynamicObject authShiftGrpDy : saoDyArr) {
            Set<Long> authSet = retMap.computeIfAbsent(authShiftGrpDy.getLong("adminorg"),
                    key -> Sets.newHashSet());
            authSet.add(authShiftGrpDy.getLong("shiftgroup"));
        }
        return retMap;
    }

    /**
     * 获取班次组下的班次ids
     * @return key为班次组id，value为班次id
     */
    private Map<Long, Set<Long>> getShiftIdOfShiftGrpMap(Collection<Long> shiftGrpIds) {
        // Every returned row holds a group id and one shift id under the alias "shift", and rows
        // that share a group id merge into one set. A group that returns no rows is missing from
        // the map.
        Map<Long, Set<Long>> retMap = Maps.newHashMapWithExpectedSize(shiftGrpIds.size());
        HRBaseServiceHelper shiftGroupService = new HRBaseServiceHelper("wts_shiftgroup");
        DynamicObject[] shiftGroupDyArr = shiftGroupService.queryOriginalArray("id,wts_shiftentry.shift shift",
                new QFilter[]{new QFilter("id", "in", shiftGrpIds)});
        for (DynamicObject shiftGrpDy : shiftGroupDyArr) {
            Set<Long> shiftIdSet = retMap.computeIfAbsent(shiftGrpDy.getLong("id"),
                    key -> Sets.newHashSet());
            shiftIdSet.add(shiftGrpDy.getLong("shift"));
        }
        return retMap;
    }

    /**
     * @return 返回key为管理组织，value为当前用户有权限的班次id
     */
    @Deprecated
    public Map<Long, Set<Long>> getAuthShiftOfAdminOrg() {
        return getAuthShiftOfAdminOrg(new HashMap<>(0));
    }

    public Map<Long, Set<Long>> getAuthShiftOfAdminOrg(Map<String,String> paramMap) {
        Map<Long, Set<Long>> authAdminOrgOfShiftGrpMap = getAuthAdminOrgOfShiftGrpMap(paramMap);

        Map<Long, Set<Long>> retMap = Maps.newHashMapWithExpectedSize(authAdminOrgOfShiftGrpMap.size());
        // All group ids are gathered into one set first, so the shift lookup costs one query
        // rather than one per org.
        Set<Long> shiftGrpIdSet = authAdminOrgOfShiftGrpMap.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toSet());
        Map<Long, Set<Long>> shiftIdOfShiftGrpMap = getShiftIdOfShiftGrpMap(shiftGrpIdSet);
        for (Map.Entry<Long, Set<Long>> entry : authAdminOrgOfShiftGrpMap.entrySet()) {
            Set<Long> shiftIdSet = Sets.newHashSet();
            for (Long shiftGrpId : entry.getValue()) {
                Set<Long> grpShiftIds = shiftIdOfShiftGrpMap.get(shiftGrpId);
                // A group can be missing from the lookup map. Skipping it keeps the org's entry,
                // possibly with an empty set. Example: org 1 has groups {10,11}, group 10 has
                // {100,101} and 11 is absent, so org 1 maps to {100,101}.
                if(grpShiftIds != null){
                    shiftIdSet.addAll(grpShiftIds);
                }
            }
            retMap.put(entry.getKey(), shiftIdSet);
        }
        return retMap;
    }

    /**
     * @param adminOrgIds 考勤关联组织id集合
     * @return key为考勤关联组织id，value为当前用户有权限班次id集合
     */
    @Deprecated
    public Map<Long, Set<Long>> getAuthShiftOfAdminOrg(Collection<Long> adminOrgIds) {
        return getAuthShiftOfAdminOrg(adminOrgIds,new HashMap<>(0));
    }

    /**
     * Both filters apply: rows must pass the permission check and belong to one of adminOrgIds.
     * Orgs with no matching row are left out of the map. Each row brings a single shift, and the
     * grouping merges the shifts per org into a set.
     */
    public Map<Long, Set<Long>> getAuthShiftOfAdminOrg(Collection<Long> adminOrgIds, Map<String,String> paramMap) {
        HRBaseServiceHelper saoOrgService = new HRBaseServiceHelper("wts_shiftauthorg");
        DynamicObject[] saoDyArr = saoOrgService.queryOriginalArray("shiftgroup,adminorg,shiftgroup.wts_shiftentry.shift shift",
                new QFilter[]{this.getAuthorizedAdminOrgQFilter("adminorg.id",paramMap),
                new QFilter("adminorg.id", "in", adminOrgIds)});
        return Arrays.stream(saoDyArr).collect(java.util.stream.Collectors.groupingBy(dy -> dy.getLong("adminorg"),
                java.util.stream.Collectors.mapping(dy -> dy.getLong("shift"), java.util.stream.Collectors.toSet())));
    }

    /**
     * 以考勤关联组织为维度，获取当前选中的考勤关联组织中有权限的班次Id
     * @param adminOrgIds 考勤关联组织id集合
     * @return key为考勤关联组织id，value为班次id集合
     */
    public Map<Long, Set<Long>> getAuthShiftOfAdminOrg(AuthorizedOrgResult result, Collection<Long> adminOrgIds, Map<String,String> paramMap) {
        //拥有全部组织权限时查询全部授权数据，否则按权限和所选考勤关联组织过滤
        HRBaseServiceHelper saoOrgService = new HRBaseServiceHelper("wts_shiftauthorg");
        DynamicObject[] saoDyArr;
        // With all-org permission, the filter 1 = 1 matches every link row, so adminOrgIds and
        // paramMap are ignored and every org found in wts_shiftauthorg is returned. result must
        // not be null.
        if (result.isHasAllOrgPerm()) {
            saoDyArr = saoOrgService.queryOriginalArray("shiftgroup,adminorg,shiftgroup.wts_shiftentry.shift shift", new QFilter[]{new QFilter("1", "=", 1)});
        }else{
            saoDyArr = saoOrgService.queryOriginalArray("shiftgroup,adminorg,shiftgroup.wts_shiftentry.shift shift",
                    new QFilter[]{this.getAuthorizedAdminOrgQFilter("adminorg.id",paramMap),
                            new QFilter("adminorg.id", "in", adminOrgIds)});
        }
        return Arrays.stream(saoDyArr).collect(java.util.stream.Collectors.groupingBy(dy -> dy.getLong("adminorg"),
                java.util.stream.Collectors.mapping(dy -> dy.getLong("shift"), java.util.stream.Collectors.toSet())));
    }

    /**
     * 获取考勤关联组织id对应的班次id, 无权限校验
     * @return Map<Long, Set<Long>> key为考勤关联组织id， value为班次id
     */
    public Map<Long, Set<Long>> getShiftIdsByAdminOrgIds(Collection<Long> adminOrgIds) {
        // No permission filter is applied here, so the caller is responsible for deciding what the
        // user may see.
        HRBaseServiceHelper saoOrgService = new HRBaseServiceHelper("wts_shiftauthorg");
        DynamicObject[] saoDyArr = saoOrgService.queryOriginalArray("shiftgroup,adminorg,shiftgroup.wts_shiftentry.shift shift",
                new QFilter[]{ new QFilter("adminorg.id", "in", adminOrgIds)});
        return Arrays.stream(saoDyArr).collect(java.util.stream.Collectors.groupingBy(dy -> dy.getLong("adminorg"),
                java.util.stream.Collectors.mapping(dy -> dy.getLong("shift"), java.util.stream.Collectors.toSet())));
    }

    /**
     * adminOrgIdField names the org field of the entity being queried, such as "adminorg.id", and
     * the returned filter restricts that field to orgs the user is permitted to see.
     */
    public QFilter getAuthorizedAdminOrgQFilter(String adminOrgIdField, Map<String,String> paramMap) {
        LOG.info("ShiftGroupService.getAuthorizedAdminOrgIds：{}",paramMap);
        // When alone control is on, permission is checked against wts_rosterview on
        // attfilebase.affiliateadminorg, otherwise against wtp_attfilebase on affiliateadminorg.
        if (RosterSysParamQueryUtil.isEnableAloneControlRight()) {
            // A null map is replaced only in this branch, since the other branch never reads it.
            // Without this, getOrDefault would throw.
            if (paramMap == null) {
                paramMap = new HashMap<>(0);
            }
            String checkRightAppId = paramMap.getOrDefault("checkRightAppId", RosterConst.ROSTER_ALONE_CONTROL_RIGHT_DEFAULTAPP);
            //开启单独权限控制时，按排班视图校验权限
            return WTCPermUtils.getPermAdminOrgIdsQFilter(checkRightAppId,
                    "wts_rosterview", "attfilebase.affiliateadminorg", "47150e89000000ac", adminOrgIdField);
        }
        return WTCPermUtils.getPermAdminOrgIdsQFilter(RosterSysParamQueryUtil.getRosterFileRightAppId(),
                "wtp_attfilebase", "affiliateadminorg", "47150e89000000ac", adminOrgIdField);
    }

    public AuthorizedOrgResult getAuthorizedAdminOrgResult(Map<String,String> paramMap) {
        //判断当前用户是不是管理员，管理员用户不需要进行过滤
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            return new AuthorizedOrgResult(true,new ArrayList<>(0));
        }
        // This follows the same branching as getAuthorizedAdminOrgQFilter, but it returns the
        // permitted org set instead of a query filter.
        if (RosterSysParamQueryUtil.isEnableAloneControlRight()) {
            if (paramMap == null) {
                paramMap = new HashMap<>(0);
            }
            String checkRightAppId = paramMap.getOrDefault("checkRightAppId", RosterConst.ROSTER_ALONE_CONTROL_RIGHT_DEFAULTAPP);
            return WTCInvokeServiceHelper.getAuthorizedAdminOrgSet(checkRightAppId,
                    "wts_rosterview", "47150e89000000ac", "attfilebase.affiliateadminorg");
        }
        return WTCInvokeServiceHelper.getAuthorizedAdminOrgSet(RosterSysParamQueryUtil.getRosterFileRightAppId(),
                "wtp_attfilebase", "47150e89000000ac", "affiliateadminorg");
    }

    public List<Long> getAuthorizedShiftIds(Map<String,String> paramMap) {
        HRBaseServiceHelper shiftGroupService = new HRBaseServiceHelper("wts_shiftgroup");
        // Each row holds one shift of a permitted group. The result is a list, so a shift shared
        // by two permitted groups appears twice.
        DynamicObject[] shiftGroupDyArr = shiftGroupService.queryOriginalArray("wts_shiftentry.shift shift",
                new QFilter[]{new QFilter("id", "in", this.getAdminShiftGroupIds(paramMap))});
        return Arrays.stream(shiftGroupDyArr).map(dy -> dy.getLong("shift")).collect(java.util.stream.Collectors.toList());
    }

    public Set<Long> getAdminShiftGroupIds(Map<String,String> paramMap) {
        HRBaseServiceHelper saoOrgService = new HRBaseServiceHelper("wts_shiftauthorg");
        DynamicObject[] saoDyArr = saoOrgService.queryOriginalArray("shiftgroup",
                new QFilter[]{this.getAuthorizedAdminOrgQFilter("adminorg.id",paramMap)});
        // Collecting into a set collapses a group that is linked to several permitted orgs into a
        // single id.
        return Arrays.stream(saoDyArr).map(dy -> dy.getLong("shiftgroup")).collect(java.util.stream.Collectors.toSet());

    }
}
