// Stand-in of a neighbouring module: reads of entity objects.
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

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
}
