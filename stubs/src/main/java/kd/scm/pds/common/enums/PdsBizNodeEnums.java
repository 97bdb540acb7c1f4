// Stand-in for the sibling library: the business nodes of a sourcing flow; the value is the node's
// number (pds_biznode.number), here the constant's name in lower case.
package kd.scm.pds.common.enums;

import java.util.Locale;

public enum PdsBizNodeEnums {
    PROJECT, APPLY, APTITUDEAUDIT2, SUPPLIERANALY, SCORERTASK, BIDASSESS, COMPARE, COMPARE_NET, COMPETE, DECISION, BATCHDECISION,
    FINISHED;

    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
