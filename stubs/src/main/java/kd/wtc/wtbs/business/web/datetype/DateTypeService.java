// Stand-in of a neighbouring module: the date types (wtbd_datetype).
package kd.wtc.wtbs.business.web.datetype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.model.common.DateType;

public class DateTypeService {
    private static final DateTypeService INSTANCE = new DateTypeService();

    public static DateTypeService getInstance() {
        return INSTANCE;
    }

    /** id -> date type, for the ids that have a row. */
    public Map<Long, DateType> getDateTypeMapByIds(List<Long> dateTypeIds) {
        Map<Long, DateType> dateTypeMap = new HashMap<>();
        DynamicObject[] rows = new HRBaseServiceHelper("wtbd_datetype").query("id,number,name,dateproperty",
                new QFilter[]{new QFilter("id", "in", dateTypeIds)});
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            dateTypeMap.put(id, new DateType(id, row.getString("number"), row.getString("name"),
                    DateAttribute.fromById(WTCDynamicObjectUtils.getBaseDataId(row, "dateproperty"))));
        }
        return dateTypeMap;
    }
}
