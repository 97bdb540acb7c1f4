// Stand-in for the sibling library: the bills whose rows may always take a cost detail (the supplier's
// quote bill and the contract).
package kd.scm.pds.common.util;

import java.util.List;

public class PdsCostDetailUtils {

    public static List<Object> allowSetCostDetailEntitys() {
        return List.of("tnd_quotebill", "src_contract");
    }
}
