// Stand-in of the platform: the users' rights, kept in the entities of metadata/perm.txt.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * perm_superuser names the super users. A perm_userorg row grants a user one org (or, with allorg,
 * every org) for an app, entity and permission item; orgfield is empty for the entity's org and
 * names the admin-org field otherwise. A perm_datarule row is one condition (property, operator,
 * value) of a user's data rule; bdprop is empty for the entity's own rule. An app is named by its
 * id or by its number (bos_app).
 */
public final class PermRights {

    private PermRights() {
    }

    public static boolean isSuperUser(long userId) {
        return new HRBaseServiceHelper("perm_superuser").isExists(new QFilter("user", "=", userId).toArray());
    }

    public static String appId(String app) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(app);
        return appInfo == null ? app : appInfo.getId();
    }

    /** The orgs granted to the user; none granted gives no org at all. */
    public static HasPermOrgResult permOrgs(long userId, String app, String entity, String permItem, String orgField) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : rows("perm_userorg", "allorg,org,orgfield", userId, app, entity, permItem)) {
            if (Objects.equals(blankToNull(row.getString("orgfield")), blankToNull(orgField))) {
                if (row.getBoolean("allorg")) {
                    return new HasPermOrgResult(true, new ArrayList<>(0));
                }
                orgs.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** The conditions of the user's data rule, ANDed, or null when he has none. */
    public static QFilter dataRule(long userId, String app, String entity, String permItem, String bdProp) {
        QFilter rule = null;
        for (DynamicObject row : rows("perm_datarule", "bdprop,property,operator,value", userId, app, entity, permItem)) {
            if (Objects.equals(blankToNull(row.getString("bdprop")), blankToNull(bdProp))) {
                String operator = row.getString("operator").trim().toLowerCase();
                String text = row.getString("value");
                Object value = operator.endsWith("in") ? splitList(text) : operator.startsWith("is ") ? null : text;
                QFilter condition = new QFilter(row.getString("property"), operator, value);
                rule = rule == null ? condition : rule.and(condition);
            }
        }
        return rule;
    }

    private static List<DynamicObject> rows(String entity, String fields, long userId, String app, String entityNumber,
            String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber).and("permitem", "=", permItem);
        String appId = appId(app);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalArray(fields + ",app", filter.toArray())) {
            if (Objects.equals(appId(row.getString("app")), appId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> splitList(String text) {
        List<String> values = new ArrayList<>();
        for (String value : text.split(",")) {
            values.add(value.trim());
        }
        return values;
    }

    private static String blankToNull(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }
}
