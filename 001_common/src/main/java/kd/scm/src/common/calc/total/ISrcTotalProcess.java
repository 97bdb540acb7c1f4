/*
 * Contract for the last stage group of synthCalculate; bill objects it places in the context are
 * saved afterwards.
 */
package kd.scm.src.common.calc.total;

import java.io.Serializable;

import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 汇总金额计算接口
 */
public interface ISrcTotalProcess extends Serializable {

    void process(SrcCalcContext context);
}
