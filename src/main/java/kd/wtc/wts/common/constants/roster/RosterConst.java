package kd.wtc.wts.common.constants.roster;

/**
 * Constants of the roster module.
 */
public final class RosterConst {
    /** The app whose rights apply when the roster's rights are controlled on their own. */
    public static final String ROSTER_ALONE_CONTROL_RIGHT_DEFAULTAPP = "wts";

    /** Fields of wts_personroster read into the roster models and the validation. */
    public static final String SELECT_PROPS = "id,boid,iscurrentversion,attfilebase,attperson,rosterdate,rostertype,"
            + "rostersource,shift,workschedule,datetype,dateproperty,orgindatetype,orgindateproperty,holiday,islock,"
            + "plancomplete,ischange,modifytime";

    /** Fields of wtbd_shift read into the shift versions. */
    public static final String SHIFT_QUERY_PROS = "id,boid,number,name,shiftstart,shiftend,bsed,bsled,firstbsed,"
            + "referencestartday,referenceendday,offnonplan";

    private RosterConst() {
    }
}
