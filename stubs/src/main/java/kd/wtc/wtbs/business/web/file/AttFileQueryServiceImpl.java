// Stand-in of a neighbouring module: queries of attendance files and their versions (wtp_attfilebase).
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

/** Rows are whole file versions, so every field, and paths through refs, can be read from them. */
public class AttFileQueryServiceImpl {
    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();
    private static final HRBaseServiceHelper ATT_FILE = new HRBaseServiceHelper("wtp_attfilebase");

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The versions that meet every condition set on the param, in its order. */
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (Boolean.TRUE.equals(param.getBeCurrent())) {
            filters.add(WTCHisServiceHelper.isCurrentVersion(true));
        }
        if (param.getSetBoIds() != null) {
            filters.add(new QFilter("boid", "in", param.getSetBoIds()));
        }
        if (param.getUsableStatus() != null) {
            filters.add(new QFilter("usablestatus", "in", param.getUsableStatus()));
        }
        if (param.getOrgSetIds() != null) {
            filters.add(new QFilter("org.id", "in", param.getOrgSetIds()));
        }
        if (param.getOrgId() != null) {
            filters.add(new QFilter("org.id", "=", param.getOrgId()));
        }
        if (param.getAffiliateAdminOrgSetIds() != null) {
            filters.add(new QFilter("affiliateadminorg.id", "in", param.getAffiliateAdminOrgSetIds()));
        }
        filters.add(param.getqFilter());
        List<DynamicObject> files = Arrays.asList(ATT_FILE.query(param.getProperties(), filters.toArray(new QFilter[0]),
                param.getOrderBy()));
        return param.getStartDate() == null && param.getEndDate() == null ? files
                : filterAttFileByDateRange(files, param.getStartDate(), param.getEndDate());
    }

    /** The page of queryAttFiles's rows from offset, at most pageSize rows. */
    public Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int offset, int pageSize) {
        List<DynamicObject> files = queryAttFiles(param);
        int from = Math.min(offset, files.size());
        return new Page<>(new ArrayList<>(files.subList(from, Math.min(from + pageSize, files.size()))));
    }

    public List<DynamicObject> queryAttFileByIds(String properties, List<Long> attFileIds) {
        return Arrays.asList(ATT_FILE.query(properties, new QFilter[]{new QFilter("id", "in", attFileIds)}));
    }

    /** The versions whose [bsed, bsled] meets the days of [startDate, endDate]. */
    public List<DynamicObject> filterAttFileByDateRange(List<DynamicObject> attFileVersions, Date startDate, Date endDate) {
        return attFileVersions.stream().filter(dy -> WTCHisServiceHelper.overlapsDays(dy.getDate("bsed"),
                dy.getDate("bsled"), startDate, endDate)).collect(Collectors.toList());
    }
}
