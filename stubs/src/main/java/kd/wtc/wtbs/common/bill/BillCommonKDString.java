// Stand-in of a neighbouring module: texts shared by the bills.
package kd.wtc.wtbs.common.bill;

import kd.bos.dataentity.resource.ResManager;

public class BillCommonKDString {

    private BillCommonKDString() {
    }

    public static String notInAttFileWorkExp() {
        return ResManager.loadKDString("The date is outside the work experience of the attendance file's person.",
                "BillCommonKDString_0", "wtc-wtbs-common");
    }
}
