// Stand-in of the platform: the ORM entry of one entity, on the stand-in's database.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * query* methods but query and queryOne give flat rows named by the select list as written
 * ("shift.id", or the alias of "adminorg.id adminorg"): a bare ref gives its id, and a path through
 * an entry gives a row per entry row. query, queryOne and load* give whole objects.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(ORM.type(entityName));
    }

    public DynamicObject[] query(String selectProps, QFilter[] filters) {
        return query(selectProps, filters, null);
    }

    /**
     * This stub ignores selectProps and returns whole objects with every property loaded, whereas
     * the platform loads only the properties named in the select list.
     */
    public DynamicObject[] query(String selectProps, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = ORM.load(entityName, filters);
        ORM.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return ORM.loadById(entityName, DynamicObject.toLong(pk));
    }

    public DynamicObject queryOne(String selectProps, QFilter[] filters) {
        DynamicObject[] rows = query(selectProps, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectProps, QFilter filter) {
        return queryOne(selectProps, new QFilter[]{filter});
    }

    public DynamicObject[] queryOriginalArray(String selectProps, QFilter[] filters) {
        return queryOriginalArray(selectProps, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectProps, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectProps, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProps, QFilter[] filters) {
        return queryOriginalCollection(selectProps, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProps, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = ORM.load(entityName, filters);
        ORM.sort(objects, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<String[]> items = new ArrayList<>();
        for (String item : selectProps.split(",")) {
            if (!item.trim().isEmpty()) {
                String[] words = item.trim().split("\\s+");
                items.add(new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]});
            }
        }
        for (DynamicObject object : objects) {
            String entryPath = entryPath(object, items);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entryPath == null) {
                entryRows.add(null);
            } else {
                for (Object row : QFilter.values(object, entryPath + ".id")) {
                    entryRows.add(row == null ? null : findEntryRow(object, entryPath, row));
                }
                if (entryRows.isEmpty()) {
                    entryRows.add(null);
                }
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(object.getDataEntityType(), true);
                for (String[] item : items) {
                    Object value;
                    if (entryPath != null && item[0].startsWith(entryPath + ".")) {
                        value = entryRow == null ? null : entryRow.get(item[0].substring(entryPath.length() + 1));
                    } else if (object.getDataEntityType().getField(item[0]) != null
                            && object.getDataEntityType().getField(item[0]).isRef()) {
                        value = DynamicObject.toLong(object.getRaw(item[0]));
                    } else {
                        value = object.get(item[0]);
                    }
                    flat.set(item[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(flat);
            }
        }
        return rows;
    }

    /** The path, among the select items, that reaches an entry, or null. */
    private static String entryPath(DynamicObject object, List<String[]> items) {
        for (String[] item : items) {
            String[] parts = item[0].split("\\.");
            DynamicObjectType type = object.getDataEntityType();
            StringBuilder path = new StringBuilder();
            for (int i = 0; i < parts.length - 1 && type != null; i++) {
                path.append(i == 0 ? "" : ".").append(parts[i]);
                if (type.getField(parts[i]) == null) {
                    break;
                }
                if (type.getField(parts[i]).isEntry()) {
                    return path.toString();
                }
                type = type.getField(parts[i]).isRef() ? ORM.type(type.getField(parts[i]).getTarget()) : null;
            }
        }
        return null;
    }

    private static DynamicObject findEntryRow(DynamicObject object, String entryPath, Object id) {
        int dot = entryPath.lastIndexOf('.');
        Object owner = dot < 0 ? object : object.get(entryPath.substring(0, dot));
        if (!(owner instanceof DynamicObject)) {
            return null;
        }
        for (DynamicObject row : ((DynamicObject) owner).getDynamicObjectCollection(entryPath.substring(dot + 1))) {
            if (DynamicObject.toLong(row.getPkValue()) == DynamicObject.toLong(id)) {
                return row;
            }
        }
        return null;
    }

    public DynamicObject queryOriginalOne(String selectProps, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectProps, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectProps, QFilter filter) {
        return queryOriginalOne(selectProps, new QFilter[]{filter});
    }

    public DataSet queryDataSet(String algoKey, String selectProps, QFilter[] filters) {
        return new DataSet(queryOriginalCollection(selectProps, filters, null));
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] rows = loadDynamicObjectArray(new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = queryOne(pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public boolean isExists(QFilter[] filters) {
        return !ORM.load(entityName, filters).isEmpty();
    }

    public Object[] save(DynamicObject[] objects) {
        ORM.save(Arrays.asList(objects));
        return objects;
    }

    public Object[] save(DynamicObjectCollection objects) {
        ORM.save(objects);
        return objects.toArray();
    }

    public DynamicObject saveOne(DynamicObject object) {
        ORM.save(Arrays.asList(object));
        return object;
    }

    public void update(DynamicObject[] objects) {
        ORM.save(Arrays.asList(objects));
    }

    public void updateOne(DynamicObject object) {
        ORM.save(Arrays.asList(object));
    }

    public void delete(Object[] pks) {
        ORM.delete(entityName, Arrays.asList(pks));
    }

    public void deleteByFilter(QFilter[] filters) {
        Collection<Object> ids = new ArrayList<>();
        for (DynamicObject row : ORM.load(entityName, filters)) {
            ids.add(row.getPkValue());
        }
        ORM.delete(entityName, ids);
    }
}
