// Stand-in of a neighbouring module: date and time helpers.
package kd.wtc.wtbd.common.utils;

import java.util.Calendar;
import java.util.Date;

public class WTCDateTimeUtils {

    private WTCDateTimeUtils() {
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
