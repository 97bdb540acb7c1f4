/*
 * Contract for the first stage group of synthCalculate, which reads and changes the shared
 * SrcCalcContext.
 */
package kd.scm.src.common.calc;

import java.io.Serializable;

/**
 * 综合计算处理接口
 */
public interface ISrcCalculate extends Serializable {

    void process(SrcCalcContext context);
}
