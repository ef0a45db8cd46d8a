// Stand-in of a neighbouring module: field lists of attendance-file queries.
package kd.wtc.wtbs.business.web.file;

import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;

public class AttFileQueryHelper {

    private AttFileQueryHelper() {
    }

    /** The fields of a file's link to a schedule of the kind: the link and the schedule's id, number and name. */
    public static String getQueryField(AttFileScheduleEnum scheduleType) {
        String key = scheduleType.getKey();
        return "id,attfileid,attfileid.id,attfilevid,bsed,bsled," + key + ".id," + key + ".number," + key + ".name";
    }
}
