/*
 * Step contract run on the shared context before any handler step in negOpenHandle.
 */
package kd.scm.src.common.negopen;

import java.io.Serializable;

/**
 * 议价开标准备接口：收集报价明细
 */
public interface ISrcNegOpenPrepare extends Serializable {

    void process(SrcNegOpenContext context);
}
