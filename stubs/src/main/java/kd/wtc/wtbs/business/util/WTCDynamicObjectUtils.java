// Stand-in of a neighbouring module: reads of entity objects.
package kd.wtc.wtbs.business.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.Tuple;

public class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /** The id of a base-data field, stored as an object or as an id; 0 when empty. */
    public static long getBaseDataId(DynamicObject dy, String baseDataProp) {
        if (dy == null) {
            return 0L;
        }
        Object raw = dy.getValues().containsKey(baseDataProp) ? dy.getRaw(baseDataProp) : dy.get(baseDataProp);
        return DynamicObject.toLong(raw);
    }

    /** id -> (number, name) of the rows of the entity. */
    public static Map<Long, Tuple<String, String>> queryIdNumberMap(String entityNumber, Collection<Long> ids) {
        Map<Long, Tuple<String, String>> result = new HashMap<>(ids.size());
        for (DynamicObject dy : queryIdRows(entityNumber, ids)) {
            result.put(dy.getLong("id"), new Tuple<>(dy.getString("number"), dy.getString("name")));
        }
        return result;
    }

    /** id -> name of the rows of the entity. */
    public static Map<Long, String> queryIdNameMap(String entityNumber, Collection<Long> ids) {
        Map<Long, String> result = new HashMap<>(ids.size());
        for (DynamicObject dy : queryIdRows(entityNumber, ids)) {
            result.put(dy.getLong("id"), dy.getString("name"));
        }
        return result;
    }

    private static DynamicObject[] queryIdRows(String entityNumber, Collection<Long> ids) {
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray("id,number,name",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
