// Stand-in of the platform: the attachments stored for the objects of a form (bos_attachment).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** The attachments of the object in the panel, each as its name and url. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        DynamicObject[] rows = new HRBaseServiceHelper("bos_attachment").queryOriginalArray("name,url",
                new QFilter[]{new QFilter("formid", "=", formId), new QFilter("interid", "=", String.valueOf(pkId)),
                        new QFilter("attachkey", "=", attachKey)});
        List<Map<String, Object>> attachments = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> attachment = new HashMap<>(2);
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
