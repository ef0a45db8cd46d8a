package kd.wtc.wts.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.wtc.wts.common.model.roster.FailMsgVo;

/**
 * One roster line: a person (attendance file) with its plan and actual roster days, and the
 * failures of the file that kept it from being rostered at all.
 */
public class RosterShiftModel {
    private final RosterPersonModel rosterPerson;
    private final List<RosterInfoModel> planRosterList = new ArrayList<>();
    private List<RosterInfoModel> realRosterList = new ArrayList<>();
    private List<FailMsgVo> unExeFailMsgVo;

    public RosterShiftModel(RosterPersonModel rosterPerson) {
        this.rosterPerson = rosterPerson;
    }

    public RosterPersonModel getRosterPerson() {
        return rosterPerson;
    }

    public List<RosterInfoModel> getPlanRosterList() {
        return planRosterList;
    }

    public List<RosterInfoModel> getRealRosterList() {
        return realRosterList;
    }

    public void setRealRosterList(List<RosterInfoModel> realRosterList) {
        this.realRosterList = realRosterList;
    }

    public List<FailMsgVo> getUnExeFailMsgVo() {
        return unExeFailMsgVo;
    }

    public void setUnExeFailMsgVo(List<FailMsgVo> unExeFailMsgVo) {
        this.unExeFailMsgVo = unExeFailMsgVo;
    }

    /** The first roster date of the line, null without days. */
    public Date getStartDate() {
        return rosterDates().min(Date::compareTo).orElse(null);
    }

    /** The last roster date of the line, null without days. */
    public Date getEndDate() {
        return rosterDates().max(Date::compareTo).orElse(null);
    }

    private Stream<Date> rosterDates() {
        return Stream.of(planRosterList, realRosterList).filter(Objects::nonNull).flatMap(List::stream)
                .map(RosterInfoModel::getRosterDate).filter(Objects::nonNull);
    }
}
