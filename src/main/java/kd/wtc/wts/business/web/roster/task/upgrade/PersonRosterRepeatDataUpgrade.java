/*
 * Removes duplicate current-version person roster rows that share the same file, roster date and
 * roster type. A grouped SQL query finds these duplicate keys and remembers them in repeatKeySet.
 * The keys are then processed in batches of 100: the matching roster rows are loaded through the
 * ORM and grouped by key. In each group one row is kept, and every other row gets a changed file
 * id and a modify time of 1900-01-01. That modify time drops the marked rows out of the duplicate
 * query on a later run.
 */
package kd.wtc.wts.business.web.roster.task.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.task.upgrade.AbstractWtcTaskUpgrade;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.common.model.RosterUpdateModel;

public class PersonRosterRepeatDataUpgrade extends AbstractWtcTaskUpgrade {
    private static final Log LOG = LogFactory.getLog(PersonRosterRepeatDataUpgrade.class);
    private static final DBRoute DBROUTE = new DBRoute("wtc");
    /**
     * Counts current-version rows not yet marked with the 1900-01-01 modify time, grouped by file,
     * date, type and version, and keeps only groups with more than one row. The max() columns just
     * return each group's shared values.
     */
    private static final String SELECT_REPEAT_DATA_SQL = "select * from (select count(*) as fcount, max(fattfilebaseboid) as fattfilebaseboid  "
            + ",max(frosterdate) as frosterdate ,max(frostertype) as frostertype ,max(fiscurrentversion) as fiscurrentversion  from t_wts_personroster "
            + "where fiscurrentversion = '1' and fmodifytime !='1900-01-01' group by fattfilebaseboid ,frosterdate ,frostertype ,fiscurrentversion) A where  fcount> 1;";
    /**
     * Parameter order is new file id, new modify time, then boid, and generateParam builds its
     * arrays in that order.
     */
    private static final String UPDATE_REPEAT_DATA_SQL = "update t_wts_personroster set fattfilebaseboid =? ,fmodifytime =? where fboid =?;";
    /**
     * Holds every duplicate key found by the first query, across all batches, and is never
     * cleared. generateParam uses it to drop rows that the loose IN filters fetch but that are not
     * duplicates.
     */
    private final Set<String> repeatKeySet = new HashSet<>(16);
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("wts_personroster");

    @Override
    protected String getJobId() {
        return "39NQOZ6PEMU/";
    }

    @Override
    protected String getScheduleId() {
        return "39NR5F40GQR9";
    }

    @Override
    protected boolean process() {
        LOG.info("PersonRosterRepeatDataUpgrade start process...");
        processAndUpdateData();
        LOG.info("PersonRosterRepeatDataUpgrade process end ...");
        return true;
    }

    private void processAndUpdateData() {
        DataSet firstStepDataSet = null;
        try {
            // Passes no parameters, because the SQL has no placeholders.
            firstStepDataSet = HRDBUtil.queryDataSet("PersonRosterRepeatDataUpgrade.firstQuery", DBROUTE, SELECT_REPEAT_DATA_SQL, null);
            List<RosterUpdateModel> modelList = new ArrayList<>(100);
            while (firstStepDataSet.hasNext()) {
                Row next = firstStepDataSet.next();
                Long fileBoId = next.getLong("fattfilebaseboid");
                Date rosterDate = next.getDate("frosterdate");
                String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
                String rosterType = next.getString("frostertype");
                RosterUpdateModel model = new RosterUpdateModel();
                model.setFileBoId(fileBoId);
                model.setRosterDate(rosterDate);
                model.setRosterType(rosterType);
                modelList.add(model);
                // The key is the file id, the formatted date and the type joined as text: file 12,
                // type "1" gives "12", then the date string, then "1". generateParam must build it
                // the same way.
                repeatKeySet.add(fileBoId + rosterDateStr + rosterType);
                // Flushes every 100 keys, so each ORM query gets IN lists of at most 100 values
                // per field.
                if(modelList.size() == 100) {
                    processRepeatData(modelList);
                    modelList.clear();
                }
            }
            // Handles the last partial batch. For example, 250 keys give batches of 100, 100 and
            // 50.
            if(!CollectionUtils.isEmpty(modelList)) {
                processRepeatData(modelList);
            }
        }catch(Exception exception) {
            LOG.error("PersonRosterRepeatDataUpgrade.processAndUpdateData error", exception);
            // Rethrows after logging so the task fails. The finally block still closes the
            // DataSet.
            throw exception;
        }finally {
            if(firstStepDataSet != null) {
                firstStepDataSet.close();
            }
        }
    }

    private void processRepeatData(List<RosterUpdateModel> modelList) {
        if(CollectionUtils.isEmpty(modelList)){
            return;
        }
        QFilter currentVersionFilter = WTCHisServiceHelper.isCurrentVersion(true);
        Set<Long> fileBoIdSet = new HashSet<>(16);
        Set<Date> rosterDateSet = new HashSet<>(16);
        Set<String> rosterTypeSet = new HashSet<>(16);
        for(RosterUpdateModel model : modelList){
            fileBoIdSet.add(model.getFileBoId());
            rosterDateSet.add(model.getRosterDate());
            rosterTypeSet.add(model.getRosterType());
        }
        String selectFiled = "boid,shift,attfilebase,rosterdate ,rostertype ,modifytime";
        // The three IN filters are independent, so they also match mixed combinations, such as one
        // key's file with another key's date. These extra rows are removed later by the
        // repeatKeySet check.
        QFilter fileBoIdFilter = new QFilter("attfilebase", "in", fileBoIdSet);
        QFilter rosterDateFilter = new QFilter("rosterdate", "in", rosterDateSet);
        QFilter rosterTypeFilter = new QFilter("rostertype", "in", rosterTypeSet);
        // Reads current-version rows only, matching the first query's fiscurrentversion = '1'
        // condition.
        DynamicObjectCollection collection = HELPER.queryOriginalCollection(selectFiled, new QFilter[]{fileBoIdFilter, rosterDateFilter, rosterTypeFilter,
                currentVersionFilter});
        List<Object[]> updateParamList = generateParam(collection);
        updateData(updateParamList);
    }

    private void updateData(List<Object[]> updateParamList) {
        if(CollectionUtils.isEmpty(updateParamList)){
            LOG.info("PersonRosterRepeatDataUpgrade updateData end for updateParamList.size is empty");
            return;
        }
        HRDBUtil.executeBatch(DBROUTE, UPDATE_REPEAT_DATA_SQL, updateParamList);
    }

    private List<Object[]> generateParam(DynamicObjectCollection collection) {
        List<RosterUpdateModel> secondStep = new ArrayList<>(100);
        List<Object[]> updateParamList = new ArrayList<>(1000);
        for(DynamicObject dy : collection){
            long boid = dy.getLong("boid");
            long fileBoId = WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase");
            long shiftId = WTCDynamicObjectUtils.getBaseDataId(dy, "shift");
            Date rosterDate = dy.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dy.getString("rostertype");
            Date modifyTime = dy.getDate("modifytime");
            String repeatKey = fileBoId + rosterDateStr + rosterType;
            // Skips rows whose combination never appeared as a duplicate group.
            if(!repeatKeySet.contains(repeatKey)){
                continue;
            }
            RosterUpdateModel model = new RosterUpdateModel(repeatKey, boid, fileBoId, modifyTime, shiftId);
            secondStep.add(model);
        }
        Map<String, List<RosterUpdateModel>> map = secondStep.stream().collect(Collectors.groupingBy(RosterUpdateModel::getRepeatKey));
        if(CollectionUtils.isEmpty(map)){
            return updateParamList;
        }
        Date newModifyTime = WTCDateUtils.str2Date("1900-01-01", "yyyy-MM-dd");
        for(Map.Entry<String, List<RosterUpdateModel>> entry : map.entrySet()){
            List<RosterUpdateModel> updateModels = entry.getValue();
            // A group that shrank to one row after filtering has nothing to mark.
            if(updateModels.size() < 2){
                continue;
            }
            // Sorts by shift id in descending order so that, when several rows share the latest
            // modify time, the one with the highest shift id is kept. For example, with shifts 9
            // and 5 at time T and shift 3 earlier, shift 9 stays, and 5 and 3 are marked.
            updateModels.sort((o1, o2) -> o2.getShiftId().compareTo(o1.getShiftId()));
            Date maxDate = updateModels.stream().map(RosterUpdateModel::getModifyTime).max(Date::compareTo).get();
            // keep the first record with the latest modify time, mark the others as repeated
            boolean exclude = true;
            for(RosterUpdateModel model : updateModels){
                // The exclude flag lets exactly one row with the maximum time through. Later rows
                // with the same time are still marked.
                if(model.getModifyTime().compareTo(maxDate) == 0 && exclude){
                    exclude = false;
                    continue;
                }
                Long boid = model.getBoid();
                Long fileBoId = model.getFileBoId();
                // XOR with Long.MAX_VALUE flips every bit except the sign, so the stored file id
                // no longer matches its file. For example, 1 becomes Long.MAX_VALUE - 1, and
                // applying the XOR again gives back the original id.
                long newFileBoId = fileBoId ^ Long.MAX_VALUE;
                // The 1900-01-01 modify time keeps these rows out of SELECT_REPEAT_DATA_SQL, so a
                // rerun does not mark them again.
                updateParamList.add(new Object[]{newFileBoId, newModifyTime, boid});
            }
        }
        return updateParamList;
    }

}
