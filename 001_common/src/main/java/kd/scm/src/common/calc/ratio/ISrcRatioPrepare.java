/*
 * Contract for the second stage group of synthCalculate, which prepares quota data in the shared
 * context before ranking.
 */
package kd.scm.src.common.calc.ratio;

import java.io.Serializable;

import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 配额计算准备接口
 */
public interface ISrcRatioPrepare extends Serializable {

    void process(SrcCalcContext context);
}
