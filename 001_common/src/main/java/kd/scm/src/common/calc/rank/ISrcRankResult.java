/*
 * Contract for the stage after sorting in synthCalculate, which writes ranking results through the
 * shared context.
 */
package kd.scm.src.common.calc.rank;

import java.io.Serializable;

import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 排名结果处理接口
 */
public interface ISrcRankResult extends Serializable {

    void process(SrcCalcContext context);
}
