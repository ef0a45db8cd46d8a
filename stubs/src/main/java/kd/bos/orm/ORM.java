// Stand-in of the platform: reads and writes entity objects in the tables made from the metadata.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class ORM {

    private ORM() {
    }

    public static DynamicObjectType type(String entityName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        DB.ensureTable(type);
        return type;
    }

    /** Every row of the entity, entries filled, that passes the filters. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        DynamicObjectType type = type(entityName);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : read(type, "select * from " + type.getTableName() + " order by fid", null)) {
            if (QFilter.testAll(filters, object)) {
                result.add(object);
            }
        }
        return result;
    }

    public static DynamicObject loadById(String entityName, long id) {
        DynamicObjectType type = type(entityName);
        List<DynamicObject> rows = read(type, "select * from " + type.getTableName() + " where fid = ?", new Object[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> read(DynamicObjectType type, String sql, Object[] params) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (Map<String, Object> row : DB.query(sql, params)) {
            DynamicObject object = fromRow(type, row);
            result.add(object);
            byId.put((Long) object.getPkValue(), object);
        }
        for (DynamicProperty field : type.getFields()) {
            if (field.isEntry() && !result.isEmpty()) {
                DynamicObjectType entryType = type(field.getTarget());
                for (DynamicObject object : result) {
                    object.set(field.getName(), new DynamicObjectCollection());
                }
                String entrySql = "select * from " + entryType.getTableName() + " order by fparentid, fseq, fid";
                for (Map<String, Object> row : DB.query(entrySql, null)) {
                    DynamicObject parent = byId.get(DynamicObject.toLong(row.get("fparentid")));
                    if (parent != null) {
                        parent.getDynamicObjectCollection(field.getName()).add(fromRow(entryType, row));
                    }
                }
            }
        }
        return result;
    }

    private static DynamicObject fromRow(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (DynamicProperty field : type.getFields()) {
            if (field.isEntry()) {
                continue;
            }
            Object value = row.get(field.getColumn().toLowerCase());
            if ("bool".equals(field.getKind())) {
                value = "1".equals(value);
            } else if (("long".equals(field.getKind()) || "ref".equals(field.getKind())) && value != null) {
                value = ((Number) value).longValue();
            } else if ("int".equals(field.getKind()) && value != null) {
                value = ((Number) value).intValue();
            }
            object.getValues().put(field.getName(), value);
        }
        if (DynamicObject.toLong(row.get("fparentid")) != 0L) {
            object.getValues().put("seq", row.get("fseq"));
        }
        return object;
    }

    /** Inserts the objects, or updates those whose id is stored; a new one gets its id here. */
    public static void save(Collection<DynamicObject> objects) {
        for (DynamicObject object : objects) {
            saveOne(object, 0L, 0);
        }
    }

    /** Saves one object; an entry row with the id of its parent and its order. */
    public static void saveOne(DynamicObject object, long parentId, int seq) {
        DynamicObjectType type = object.getDataEntityType();
        DB.ensureTable(type);
        long id = DynamicObject.toLong(object.getPkValue());
        if (id == 0L) {
            id = DB.nextId();
            object.set("id", id);
        }
        if (type.isHistory() && type.getField("boid") != null && DynamicObject.toLong(object.getRaw("boid")) == 0L) {
            object.set("boid", id);
        }
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put("fid", id);
        columns.put("fparentid", parentId);
        columns.put("fseq", seq);
        for (DynamicProperty field : type.getFields()) {
            if (!field.isEntry() && !"id".equals(field.getName())) {
                Object value = object.getRaw(field.getName());
                if (field.isRef() || value == null && ("long".equals(field.getKind()) || "int".equals(field.getKind())
                        || "decimal".equals(field.getKind()))) {
                    value = DynamicObject.toLong(value);
                } else if (value == null && "bool".equals(field.getKind())) {
                    value = false;
                } else if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                columns.put(field.getColumn(), DB.toSql(value));
            }
        }
        DB.execute("delete from " + type.getTableName() + " where fid = ?", id);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        DB.execute("insert into " + type.getTableName() + " (" + String.join(",", columns.keySet()) + ") values ("
                + marks + ")", columns.values().toArray());
        for (DynamicProperty field : type.getFields()) {
            if (field.isEntry() && object.getRaw(field.getName()) != null) {
                DynamicObjectType entryType = type(field.getTarget());
                DB.execute("delete from " + entryType.getTableName() + " where fparentid = ?", id);
                int entrySeq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(field.getName())) {
                    saveOne(row, id, entrySeq++);
                }
            }
        }
    }

    public static void delete(String entityName, Collection<?> ids) {
        DynamicObjectType type = type(entityName);
        for (Object id : ids) {
            long pk = DynamicObject.toLong(id);
            DB.execute("delete from " + type.getTableName() + " where fid = ?", pk);
            for (DynamicProperty field : type.getFields()) {
                if (field.isEntry()) {
                    DB.execute("delete from " + type(field.getTarget()).getTableName() + " where fparentid = ?", pk);
                }
            }
        }
    }

    /** Orders the objects by a list such as "bsed desc, number". */
    public static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        objects.sort(comparator);
    }
}
