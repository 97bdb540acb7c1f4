// Stand-in for the sibling library: the bid-open control of a bill's project: its open schemes by stage
// (pds_openscheme schemetype 1 qualification, 2 technical or single opening, 3 business) and the outcome.
package kd.scm.pds.common.opencontrol;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsOpenControlContext {

    private DynamicObject billObj;
    private DynamicObject aptSchemeObj;
    private DynamicObject tecSchemeObj;
    private DynamicObject bizSchemeObj;
    private boolean succed = true;
    private String message;

    /** Stand-in internals: the bill the control is read for. */
    public DynamicObject getBillObj() {
        return billObj;
    }

    void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public DynamicObject getAptSchemeObj() {
        return aptSchemeObj;
    }

    public DynamicObject getTecSchemeObj() {
        return tecSchemeObj;
    }

    public DynamicObject getBizSchemeObj() {
        return bizSchemeObj;
    }

    void setScheme(String schemeType, DynamicObject scheme) {
        if ("1".equals(schemeType)) {
            aptSchemeObj = scheme;
        } else if ("2".equals(schemeType)) {
            tecSchemeObj = scheme;
        } else if ("3".equals(schemeType)) {
            bizSchemeObj = scheme;
        }
    }

    /** Whether the project has an open scheme to check. */
    public boolean isNeedOpenCtlValidate() {
        return aptSchemeObj != null || tecSchemeObj != null || bizSchemeObj != null;
    }

    public boolean isSucced() {
        return succed;
    }

    public Object getMessage() {
        return message;
    }

    void fail(String message) {
        this.succed = false;
        this.message = message;
    }
}
