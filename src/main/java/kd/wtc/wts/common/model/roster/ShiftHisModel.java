package kd.wtc.wts.common.model.roster;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.wtc.wts.common.model.ShiftModel;

/**
 * The versions of one shift (by boid), each valid over its own [bsed, bsled].
 */
public class ShiftHisModel {
    private final Long boId;
    private final List<ShiftModel> versions = new ArrayList<>();

    public ShiftHisModel(Long boId) {
        this.boId = boId;
    }

    public void addShiftVersion(ShiftModel shiftModel) {
        versions.add(shiftModel);
    }

    /** The version of shift boId valid on the date, or null. */
    public ShiftModel getVersionModelByDate(Date date) {
        for (ShiftModel version : versions) {
            if ((version.getBsed() == null || version.getBsed().compareTo(date) <= 0)
                    && (version.getBsled() == null || version.getBsled().compareTo(date) >= 0)) {
                return version;
            }
        }
        return null;
    }
}
