/*
 * Step contract run on the shared negotiation-open context after every prepare step has finished.
 */
package kd.scm.src.common.negopen;

import java.io.Serializable;

/**
 * 议价开标处理接口：回写议价明细、更新状态
 */
public interface ISrcNegOpenHandler extends Serializable {

    void process(SrcNegOpenContext context);
}
