package kd.wtc.wts.common.model.roster.syncroster;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Input of the automatic plan roster sync from attendance files: per file boid its work schedule
 * links. async: run as a background task; unCover: leave days that already have a plan roster;
 * syncYearNum: sync up to December 31 of this year plus that many years (-1: no limit);
 * controlFileVersionRight: check rights on the file version. The min start and max end dates are
 * filled by SyncRosterService.handleFileSyncRosterParam.
 */
public class SyncRosterFileParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, List<SyncRosterFileModel>> rosterFileModelMap;
    private final boolean async;
    private final boolean unCover;
    private final int syncYearNum;
    private final boolean controlFileVersionRight;
    private Date minStartDate;
    private Date maxEndDate;

    public SyncRosterFileParam(Map<Long, List<SyncRosterFileModel>> rosterFileModelMap, boolean async, boolean unCover,
                               int syncYearNum, boolean controlFileVersionRight) {
        this.rosterFileModelMap = rosterFileModelMap;
        this.async = async;
        this.unCover = unCover;
        this.syncYearNum = syncYearNum;
        this.controlFileVersionRight = controlFileVersionRight;
    }

    public Map<Long, List<SyncRosterFileModel>> getRosterFileModelMap() {
        return rosterFileModelMap;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isUnCover() {
        return unCover;
    }

    public int getSyncYearNum() {
        return syncYearNum;
    }

    public boolean isControlFileVersionRight() {
        return controlFileVersionRight;
    }

    public Date getMinStartDate() {
        return minStartDate;
    }

    public void setMinStartDate(Date minStartDate) {
        this.minStartDate = minStartDate;
    }

    public Date getMaxEndDate() {
        return maxEndDate;
    }

    public void setMaxEndDate(Date maxEndDate) {
        this.maxEndDate = maxEndDate;
    }
}
