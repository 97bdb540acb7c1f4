// Stand-in for the sibling library: the business nodes of a sourcing flow; the value is the node's
// number (pds_biznode.number), here the constant's name in lower case; the id is that stored node's.
package kd.scm.pds.common.enums;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public enum PdsBizNodeEnums {
    PROJECT, APPLY, APTITUDEAUDIT2, SUPPLIERANALY, SCORERTASK, BIDASSESS, COMPARE, COMPARE_NET, COMPETE, DECISION, BATCHDECISION,
    FINISHED;

    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The id of the stored pds_biznode with this number, 0 when there is none. */
    public Long getId() {
        DynamicObject node = BusinessDataServiceHelper.loadSingle("pds_biznode", "id", new QFilter("number", "=", getValue()).toArray());
        return node == null ? 0L : node.getLong("id");
    }
}
