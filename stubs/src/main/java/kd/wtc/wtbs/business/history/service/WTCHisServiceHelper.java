// Stand-in of a neighbouring module: filters and picks of history versions.
package kd.wtc.wtbs.business.history.service;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * A version is a row of a history entity with its boid, its validity [bsed, bsled] and a data status:
 * "0" pending, "1" in effect, "2" expired (all valid) and "-1" discarded.
 */
public class WTCHisServiceHelper {

    private static final String[] VALID_DATA_STATUS = {"0", "1", "2"};

    private WTCHisServiceHelper() {
    }

    /** The current versions (true) or the other versions (false). */
    public static QFilter isCurrentVersion(boolean current) {
        return new QFilter("iscurrentversion", "=", current ? "1" : "0");
    }

    public static QFilter statusInQFilter(String field, String[] values) {
        return new QFilter(field, "in", values);
    }

    /** Rows of any version whose data status is valid. */
    public static QFilter dataStatusValidQFilter() {
        return statusInQFilter("datastatus", VALID_DATA_STATUS);
    }

    /** The valid versions of the given boids. */
    public static QFilter validQFilterByBoNoStatus(Collection<Long> boIds) {
        return new QFilter("boid", "in", boIds).and(dataStatusValidQFilter());
    }

    /** Versions whose validity overlaps [startDate, endDate]. */
    public static QFilter getDateQFilter(Date startDate, Date endDate) {
        return new QFilter("bsed", "<=", endDate).and("bsled", ">=", startDate);
    }

    /** boid -> the valid versions overlapping the range, by bsed; extraProps is read from whole rows anyway. */
    public static Map<Long, List<DynamicObject>> queryHisVersionDyMap(String entityNumber, Collection<Long> boIds,
            Date startDate, Date endDate, String extraProps) {
        QFilter filter = validQFilterByBoNoStatus(boIds).and(getDateQFilter(startDate, endDate));
        DynamicObject[] versions = new HRBaseServiceHelper(entityNumber)
                .query("id,boid,bsed,bsled" + (extraProps == null ? "" : "," + extraProps), filter.toArray(), "bsed");
        return Arrays.stream(versions).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
    }

    public static DynamicObject getCurrVersionDy(Map<Long, List<DynamicObject>> hisVersionMap, long boId, Date date) {
        return hisVersionMap == null ? null : getHisVersionDy(date, hisVersionMap.get(boId));
    }

    /** The version valid on the day of the date (the last one when several are), or null. */
    public static DynamicObject getHisVersionDy(Date date, List<DynamicObject> versions) {
        if (date == null || versions == null) {
            return null;
        }
        DynamicObject found = null;
        for (DynamicObject version : versions) {
            if (coversDay(version.getDate("bsed"), version.getDate("bsled"), date)) {
                found = version;
            }
        }
        return found;
    }

    /** Whether [start, end] (an open end when null) holds the day of the date. */
    public static boolean coversDay(Date start, Date end, Date date) {
        return overlapsDays(start, end, date, date);
    }

    /** Whether the days of [start, end] and of [from, to] meet; a null bound is open. */
    public static boolean overlapsDays(Date start, Date end, Date from, Date to) {
        return (start == null || to == null || !WTCDateUtils.toLocalDate(start).isAfter(WTCDateUtils.toLocalDate(to)))
                && (end == null || from == null || !WTCDateUtils.toLocalDate(end).isBefore(WTCDateUtils.toLocalDate(from)));
    }
}
