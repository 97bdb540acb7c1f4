/*
 * Step contract that receives the same negotiation context type as the open steps.
 */
package kd.scm.src.common.negopen;

import java.io.Serializable;

/**
 * 议价议价单反审核处理接口
 */
public interface ISrcNegUnAuditHandler extends Serializable {

    void process(SrcNegOpenContext context);
}
