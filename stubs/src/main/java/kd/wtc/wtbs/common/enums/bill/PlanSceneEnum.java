// Stand-in of a neighbouring module: the bill scenes that plans and rules serve.
package kd.wtc.wtbs.common.enums.bill;

public enum PlanSceneEnum {
    SWS
}
