// Stand-in of a neighbouring module: reads of the person master data (hrpi).
package kd.wtc.wtbs.business.web.mservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIMServiceImpl {
    private static final HRPIMServiceImpl INSTANCE = new HRPIMServiceImpl();

    public static HRPIMServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Rows of the entity whose key field is one of the ids, with the key field and the fields. */
    public List<DynamicObject> listFieldsFilterInfoBatch(String keyField, List<Long> ids, String fields,
            QFilter qFilter, String entityNumber) {
        QFilter[] filters = {new QFilter(keyField, "in", ids), qFilter};
        return Arrays.asList(new HRBaseServiceHelper(entityNumber).queryOriginalArray(keyField + "," + fields, filters));
    }
}
