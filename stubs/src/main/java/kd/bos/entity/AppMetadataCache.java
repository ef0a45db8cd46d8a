// Stand-in of the platform: the apps' metadata, read from the stand-in entity bos_app.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app of that number, or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = new HRBaseServiceHelper("bos_app").queryOriginalOne("appid",
                new QFilter("number", "=", appNumber));
        return app == null ? null : new AppInfo(app.getString("appid"));
    }
}
