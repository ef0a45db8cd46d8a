package kd.wtc.wts.common.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.shift.RefDateType;

/**
 * One version of a shift (wtbd_shift). Start and end are seconds from the start of the roster day;
 * a time that refers to another day than the roster day is one day (86400 seconds) later.
 */
public class ShiftModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int DAY_SECONDS = 86400;
    private long id;
    private String boId;
    private String number;
    private String name;
    private int startTime;
    private int endTime;
    private Date bsed;
    private Date bsled;
    /** A rest or non-planned shift has no working hours. */
    private boolean offNonPlan;

    public static ShiftModel dyoConvertModel(DynamicObject shiftDy) {
        ShiftModel model = new ShiftModel();
        model.id = shiftDy.getLong("id");
        model.boId = String.valueOf(shiftDy.getLong("boid"));
        model.number = shiftDy.getString("number");
        model.name = shiftDy.getString("name");
        model.startTime = dayOffset(shiftDy.getString("referencestartday")) + shiftDy.getInt("shiftstart");
        model.endTime = dayOffset(shiftDy.getString("referenceendday")) + shiftDy.getInt("shiftend");
        model.bsed = shiftDy.getDate("bsed");
        model.bsled = shiftDy.getDate("bsled");
        model.offNonPlan = shiftDy.getBoolean("offnonplan");
        return model;
    }

    private static int dayOffset(String refDay) {
        return RefDateType.TODAY.code.equalsIgnoreCase(refDay) ? 0 : DAY_SECONDS;
    }

    /**
     * Whether shift pre of one day still runs when shift next of the following day starts. A missing
     * shift or one without working hours overlaps nothing.
     */
    public static boolean isOverLap(ShiftModel pre, ShiftModel next) {
        if (pre == null || next == null || pre.offNonPlan || next.offNonPlan) {
            return false;
        }
        return pre.endTime > next.startTime + DAY_SECONDS;
    }

    public long getId() {
        return id;
    }

    public String getBoId() {
        return boId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Date getBsed() {
        return bsed;
    }

    public Date getBsled() {
        return bsled;
    }
}
