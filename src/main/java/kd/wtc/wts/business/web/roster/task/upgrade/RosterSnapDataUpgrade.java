/*
 * Moves non-current person roster versions into the roster snapshot entity and removes the related
 * event data. Runs only through process(Map), under a distributed lock, after reading two batch
 * sizes from the map. First, the roster's business-event relations and their events are deleted.
 * Next, the current-version attendance files not yet recorded in the upgrade log are loaded. They
 * are handled in groups of handlerFileCount: each historical roster row is copied into the
 * snapshot entity with the same id and collected in shared buffers. Every updaterRosterCount rows,
 * and at the end of each group, the buffers are written in a new transaction. That write deletes
 * the originals and their event history and saves the snapshots; the one at the end of a group also
 * writes one log record per row of the group.
 */
package kd.wtc.wts.business.web.roster.task.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.task.upgrade.AbstractWtcTaskUpgrade;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.time.StopWatch;

public class RosterSnapDataUpgrade extends AbstractWtcTaskUpgrade {

    private static final Log LOG = LogFactory.getLog(RosterSnapDataUpgrade.class);
    private static final HRBaseServiceHelper personRoster = new HRBaseServiceHelper("wts_personroster");
    private static final HRBaseServiceHelper personRosterSnap = new HRBaseServiceHelper("wts_personrosterhis");
    private static final HRBaseServiceHelper fileUpdateDataRecord = new HRBaseServiceHelper(
            "wtp_attfileupgradelog");
    private static final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("wtp_attfilebase");
    private static final HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(
            "wtbs_eventtpl");
    private static final HRBaseServiceHelper eventHisHelper = new HRBaseServiceHelper(
            "wtbs_eventrelhistpl");
    private static final HRBaseServiceHelper businessEventHelper = new HRBaseServiceHelper(
            "wtbs_busieventreltpl");

    /**
     * Log records of this type are the ones doRosterUpdate reads back to skip files already
     * handled.
     */
    private static final String UPDATE_ROSTER_TYPE = "2";
    // 默认为5000 每查询出五千条班次数据执行一次保存操作
    private int updaterRosterCount = 5000;
    // 默认为20
    private int handlerFileCount = 20;
    /**
     * The next three buffers are shared across file groups and flushes. updateOrmData empties them
     * only after a successful commit, the log records only at the end of a group.
     */
    private final DynamicObjectCollection snapDynamicObjectList = new DynamicObjectCollection();
    private final DynamicObjectCollection fileUpdateDataRecordDynamicObjectList = new DynamicObjectCollection();
    private final List<Long> hisRosterDataIdList = Lists.newArrayListWithExpectedSize(50000);

    /**
     * Field list copied from each historical roster row into its snapshot.
     */
    private static final String personRosterProper = "id,shift,rosterdate,islock,plancomplete,ischange,workschedule,"
            + "rostersource,rostertype,attperson,datetype,orgindatetype,dateproperty,orgindateproperty,holiday," +
            "iswssync,attfilebase,"
            + "creator,boid,iscurrentversion,datastatus,createtime,modifier,modifytime";

    @Override
    protected String getJobId() {
        return "3Q0M81=AQZJ2";
    }

    @Override
    protected String getScheduleId() {
        return "3Q136NZDQOD4";
    }


    @Override
    protected boolean process() {
        // The argument-free entry point is unsupported, so callers must use process(Map).
        throw new IllegalStateException();
    }

    @Override
    protected boolean process(Map<String, Object> map) {
        LOG.info("RosterSnapDataUpgrade start process...");
        // 处理Map中的参数
        paramMapDataHandler(map);
        // The lock keeps two runs from moving the same rows at once. If it is not acquired, the
        // run stops with an error instead of waiting.
        DLock dLock = DLock.create("WTS-RosterSnapDataUpgrade-doRosterUpdate", "RosterSnapDataUpgrade");
        boolean locked = false;
        try {
            locked = dLock.tryLock();
            if (!locked) {
                LOG.warn("RosterSnapDataUpgrade can not get lock");
                throw new IllegalStateException("can not get lock");
            }
            doRosterUpdate();
        } catch (Exception exception) {
            LOG.warn("RosterSnapDataUpgrade error", exception);
            // Every failure, including a failed lock, is rethrown wrapped in KDBizException. The
            // finally block unlocks only if the lock was acquired, but always closes it.
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        } finally {
            if (locked) {
                dLock.unlock();
            }
            dLock.close();
        }
        LOG.info("RosterSnapDataUpgrade process end ...");
        return true;
    }

    private void paramMapDataHandler(Map<String, Object> map) {
        Object batchSizeObj = map.get("handlerFileCount");
        if (batchSizeObj != null) {
            // Integer.parseInt throws on non-numeric text. A zero or negative value keeps the
            // default.
            int configInt = Integer.parseInt(batchSizeObj.toString());
            this.handlerFileCount = configInt > 0 ? configInt : this.handlerFileCount;
        }
        Object loopSizeObj = map.get("updaterRosterCount");
        if (loopSizeObj != null) {
            int configInt = Integer.parseInt(loopSizeObj.toString());
            this.updaterRosterCount = configInt > 0 ? configInt : this.updaterRosterCount;
        }
    }

    private void doRosterUpdate() {
        // 处理事件关联关系数据
        this.dealPersonRosterHisEventData();

        QFilter successFileQFilter = null;

        // 先查询日志表格 已经操作成功过的档案的数据 过掉不再跑最新的wtp_attfileupgradelog
        DynamicObject[] successFileRecord = fileUpdateDataRecord.queryOriginalArray("boid",
                new QFilter[]{new QFilter("type", QCP.equals, UPDATE_ROSTER_TYPE)});
        // Files with a log record of this type were finished by an earlier run. They are excluded
        // so that a rerun after a failure resumes instead of starting over.
        if (successFileRecord != null && successFileRecord.length > 0) {
            Set<Long> successFileBoId = Arrays.stream(successFileRecord).map(d -> d.getLong("boid")
            ).collect(Collectors.toSet());
            if (WTCCollections.isNotEmpty(successFileBoId)) {
                successFileQFilter = new QFilter("boid", QCP.not_in, successFileBoId);
            }
        }

        // 一次性查询所有当前版本的档案
        QFilter[] qFilters = {new QFilter("iscurrentversion", QCP.equals, '1'), successFileQFilter};
        // When no log records exist, successFileQFilter stays null and only the current-version
        // condition applies.
        DynamicObject[] updateFileDy = fileHelper.queryOriginalArray("id", qFilters);

        if (updateFileDy == null || updateFileDy.length == 0) {
            return;
        }

        List<Long> updateFileBoIdList = Arrays.stream(updateFileDy).map(d -> d.getLong("id"))
                .collect(Collectors.toList());
        int size = updateFileBoIdList.size();
        LOG.info("updateFileBoIdList size {}", size);

        // Splits the file ids into groups of handlerFileCount. With 45 ids and a count of 20, the
        // groups start at 0, 20 and 40; the last has end 60, so its limit is 20 - (60 - 45) = 5.
        for (int index = 0; index < size; index = index + handlerFileCount) {
            int end = index + handlerFileCount;
            int limit = handlerFileCount;
            if (end > size) {
                limit = handlerFileCount - (end - size);
            }
            // Each group re-streams the list from the start and skips the earlier ids.
            List<Long> consumerList = updateFileBoIdList.stream().skip(index).limit(limit)
                    .collect(Collectors.toList());
            this.batchUpdateRosterData(consumerList, personRoster, personRosterSnap);
        }
    }

    private void dealPersonRosterHisEventData() {
        DataSet dataSet = null;
        try {
            StopWatch stopWatch = StopWatch.createStarted();

            // Loads every business-event relation whose source entity is the person roster,
            // together with its event id.
            dataSet = businessEventHelper.queryDataSet("wtc", "id,event",
                    new QFilter[]{new QFilter("sourceentity", QCP.equals, "wts_personroster")});
            Set<Long> businessFidSet = Sets.newHashSetWithExpectedSize(1000);
            Set<Long> businessEventIdSet = Sets.newHashSetWithExpectedSize(1000);

            for (Row next : dataSet) {
                Long id = next.getLong("id");
                Long eventId = next.getLong("event");
                businessFidSet.add(id);
                businessEventIdSet.add(eventId);
                // Flushes once either set reaches 1000 ids. deleteRosterEventData clears both
                // sets, so collecting starts again from empty.
                if (businessFidSet.size() < 1000 && businessEventIdSet.size() < 1000) {
                    continue;
                }

                deleteRosterEventData(businessFidSet, businessEventIdSet);
            }

            // Deletes the remainder left after the last full batch.
            if (WTCCollections.isNotEmpty(businessFidSet) || WTCCollections.isNotEmpty(businessEventIdSet)) {
                deleteRosterEventData(businessFidSet, businessEventIdSet);
            }

            stopWatch.stop();
            LOG.info("dealPersonRosterHisEventData consuming {}", stopWatch.getTime());
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    private void deleteRosterEventData(Set<Long> businessFidSet, Set<Long> businessEventIdSet) {

        // Deletes the events first, then the relation rows that point to them.
        eventHelper.deleteByFilter(new QFilter[]{new QFilter("id", QCP.in, businessEventIdSet)});
        businessEventHelper.deleteByFilter(new QFilter[]{new QFilter("id", QCP.in, businessFidSet)});

        businessFidSet.clear();
        businessEventIdSet.clear();
    }


    private void batchUpdateRosterData(List<Long> subAttFileBoIds, HRBaseServiceHelper currentRoster,
                                       HRBaseServiceHelper snapRoster) {
        LOG.info("updateFileBoIdList  subAttFileBoIds size {}", subAttFileBoIds.size());
        QFilter attFileBoIdFilter = new QFilter("attfilebase", QCP.in, subAttFileBoIds);
        // Passing false selects the non-current versions, which are the rows moved to the
        // snapshot.
        QFilter hisVersionFilter = WTCHisServiceHelper.isCurrentVersion(false);

        DynamicObject[] queryHisData = currentRoster.query(personRosterProper,
                new QFilter[]{attFileBoIdFilter, hisVersionFilter});

        if (queryHisData == null || queryHisData.length == 0) {
            return;
        }

        for (DynamicObject queryHisDatum : queryHisData) {
            long attFileId = WTCDynamicObjectUtils.getBaseDataId(queryHisDatum, "attfilebase");
            // Rows without a file id are not moved and get no log record.
            if (attFileId == 0L) {
                continue;
            }

            DynamicObject snapDynamicObject = snapRoster.generateEmptyDynamicObject();
            DynamicObject fileUpdateDataSuccessRecord = fileUpdateDataRecord.generateEmptyDynamicObject();

            // One log record is written per roster row, so a file with many historical rows gets
            // many records with the same boid.
            fileUpdateDataSuccessRecord.set("boid", attFileId);
            fileUpdateDataSuccessRecord.set("type", UPDATE_ROSTER_TYPE);

            // 复制所有字段到新的dy之中
            HRDynamicObjectUtils.copy(queryHisDatum, snapDynamicObject);
            //修复主键id
            snapDynamicObject.set("id", queryHisDatum.getLong("id"));
            // Keeps the original id on the snapshot so the vid of event history rows still refers
            // to the same key.
            snapDynamicObjectList.add(snapDynamicObject);
            fileUpdateDataRecordDynamicObjectList.add(fileUpdateDataSuccessRecord);
            hisRosterDataIdList.add(queryHisDatum.getLong("id"));

            // Flushes inside a file group once the buffer reaches updaterRosterCount, which bounds
            // the memory used and the size of each transaction. The log records wait for the end
            // of the group, so a file is logged only once all its rows are moved.
            if (snapDynamicObjectList.size() >= updaterRosterCount) {
                // 保存到数据库  操作
                updateOrmData(currentRoster, snapRoster, false);
            }
        }

        // Writes what is left at the end of each group, so a group never leaves rows in the
        // buffers for the next one.
        if (WTCCollections.isNotEmpty(fileUpdateDataRecordDynamicObjectList)) {
            updateOrmData(currentRoster, snapRoster, true);
        }
    }

    private void updateOrmData(HRBaseServiceHelper currentRoster, HRBaseServiceHelper snapRoster, boolean saveLog) {
        // requiresNew gives each flush its own transaction, so a failed batch rolls back only its
        // own deletes and saves.
        try (TXHandle required = TX.requiresNew()) {
            try {
                StopWatch stopWatch = StopWatch.createStarted();

                // 删除历史班次数据
                currentRoster.delete(hisRosterDataIdList.toArray());
                // 删除班次事件历史数据
                eventHisHelper.deleteByFilter(new QFilter[]{new QFilter("vid", QCP.in, hisRosterDataIdList)});

                // The deletes of roster rows and event history by the buffered ids come before the
                // snapshot and log saves. All four steps commit or roll back together.
                snapRoster.save(snapDynamicObjectList);
                // 保存成功之后
                if (saveLog) {
                    fileUpdateDataRecord.save(fileUpdateDataRecordDynamicObjectList);
                    fileUpdateDataRecordDynamicObjectList.clear();
                }

                stopWatch.stop();
                LOG.info("batchUpdateRosterData update data size {},consuming {}", updaterRosterCount,
                        stopWatch.getTime());

                // The buffers are cleared only after every step succeeds. After a failure they
                // keep their contents, and the exception ends the run.
                hisRosterDataIdList.clear();
                snapDynamicObjectList.clear();
            } catch (Exception exception) {
                // Marks the transaction for rollback, then throws a new exception that replaces
                // the original cause.
                required.markRollback();
                throw new KDBizException("RosterSnapDataUpgrade save data Error");
            }
        }
    }


}
