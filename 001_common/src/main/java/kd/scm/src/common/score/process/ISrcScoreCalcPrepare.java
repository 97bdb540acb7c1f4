/*
 * Extension step that prepares data in the score context before scoring.
 */
package kd.scm.src.common.score.process;

import java.io.Serializable;

import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分计算前的数据准备接口
 */
public interface ISrcScoreCalcPrepare extends Serializable {

    void process(SrcScoreContext context);
}
