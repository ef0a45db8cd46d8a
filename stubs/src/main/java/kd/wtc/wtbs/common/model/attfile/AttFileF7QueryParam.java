// Stand-in of a neighbouring module: the conditions of an attendance file query made for a selection list.
package kd.wtc.wtbs.common.model.attfile;

public class AttFileF7QueryParam extends AttFileQueryParam {
}
