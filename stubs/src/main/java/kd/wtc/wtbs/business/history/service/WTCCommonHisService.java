// Stand-in of a neighbouring module: saves of history entities without a time point.
package kd.wtc.wtbs.business.history.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class WTCCommonHisService {

    private WTCCommonHisService() {
    }

    /**
     * Each row becomes the current version (data status "1") of its boid, under the id of the current
     * version it replaces; that version's data is kept under a new id as a non-current, expired ("2")
     * version. A row with boid 0 starts a new bo whose boid is its id.
     */
    public static void saveNotTimeHisModelData(DynamicObject[] dys, String entityNumber) {
        Set<Long> boIds = new HashSet<>();
        for (DynamicObject dy : dys) {
            if (dy.getLong("boid") != 0L) {
                boIds.add(dy.getLong("boid"));
            }
        }
        Map<Long, DynamicObject> currentMap = new HashMap<>();
        if (!boIds.isEmpty()) {
            QFilter[] filters = {new QFilter("boid", "in", boIds), WTCHisServiceHelper.isCurrentVersion(true)};
            for (DynamicObject current : ORM.load(entityNumber, filters)) {
                currentMap.put(current.getLong("boid"), current);
            }
        }
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> toSave = new ArrayList<>(dys.length * 2);
        for (DynamicObject dy : dys) {
            long boId = dy.getLong("boid");
            DynamicObject current = currentMap.get(boId);
            if (current != null) {
                DynamicObject old = new DynamicObject(current.getDataEntityType());
                HRDynamicObjectUtils.copy(current, old);
                old.set("id", DB.nextId());
                old.set("iscurrentversion", Boolean.FALSE);
                setIfField(old, "datastatus", "2");
                toSave.add(old);
                dy.set("id", current.getPkValue());
                if (dy.get("createtime") == null) {
                    setIfField(dy, "createtime", current.get("createtime"));
                    setIfField(dy, "creator", current.get("creator"));
                }
            } else if (boId == 0L) {
                long id = DynamicObject.toLong(dy.getPkValue());
                id = id == 0L ? DB.nextId() : id;
                dy.set("id", id);
                dy.set("boid", id);
            }
            dy.set("iscurrentversion", Boolean.TRUE);
            setIfField(dy, "datastatus", "1");
            if (dy.get("createtime") == null) {
                setIfField(dy, "createtime", now);
                setIfField(dy, "creator", userId);
            }
            setIfField(dy, "modifytime", now);
            setIfField(dy, "modifier", userId);
            toSave.add(dy);
            currentMap.put(dy.getLong("boid"), dy);
        }
        ORM.save(toSave);
    }

    private static void setIfField(DynamicObject dy, String field, Object value) {
        if (dy.getDataEntityType().getField(field) != null) {
            dy.set(field, value);
        }
    }
}
