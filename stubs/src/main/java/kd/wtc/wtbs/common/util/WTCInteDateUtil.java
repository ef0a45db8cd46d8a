// Stand-in of a neighbouring module: dates shown in the user's format (every stand-in user shows yyyy-MM-dd).
package kd.wtc.wtbs.common.util;

public class WTCInteDateUtil {
    private static final String USER_DATE_FORMAT = "yyyy-MM-dd";

    private WTCInteDateUtil() {
    }

    public static String formatDateStrBySysTzAndUserFmt(String dateStr, String srcPattern) {
        return WTCDateUtils.date2Str(WTCDateUtils.str2Date(dateStr, srcPattern), USER_DATE_FORMAT);
    }
}
