package kd.wtc.wts.business.web.util;

import java.util.Date;

import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;

/**
 * Date texts of the roster module: the fixed key format, and the format shown to the user.
 */
public class WTSDateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private WTSDateUtils() {
    }

    public static String defaultDate2Str(Date date) {
        return WTCDateUtils.date2Str(date, DEFAULT_PATTERN);
    }

    public static String userDate2Str(Date date) {
        return date == null ? "" : WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(defaultDate2Str(date), DEFAULT_PATTERN);
    }
}
