/*
 * Carries an attendance file's boid, its person id and its affiliate admin org id, read from a
 * file object by convertDy2PersonModel. The two ids are kept as text, and getAttFileBaseBoId turns
 * the boid back into a Long for the roster row.
 */
package kd.wtc.wts.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The person of a roster line, taken from the current version of the attendance file; its id is
 * the file's boid.
 */
public class RosterPersonModel {
    private String id;
    private String attPersonId;
    private Long affiliateAdminOrgId;

    public static RosterPersonModel convertDy2PersonModel(DynamicObject attFileDy) {
        RosterPersonModel personModel = new RosterPersonModel();
        // Both ids are long values turned into decimal text, so getAttFileBaseBoId can parse them
        // back.
        personModel.id = String.valueOf(attFileDy.getLong("boid"));
        personModel.attPersonId = String.valueOf(attFileDy.getLong("attperson.id"));
        personModel.affiliateAdminOrgId = attFileDy.getLong("affiliateadminorg.id");
        return personModel;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getAttFileBaseBoId() {
        // A null id gives null; an id that is not a decimal number makes Long.valueOf throw
        // NumberFormatException.
        return id == null ? null : Long.valueOf(id);
    }

    public String getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(String attPersonId) {
        this.attPersonId = attPersonId;
    }

    public Long getAffiliateAdminOrgId() {
        return affiliateAdminOrgId;
    }
}
