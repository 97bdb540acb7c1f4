/*
 * Extension step that computes scores from data in the score context.
 */
package kd.scm.src.common.score.process;

import java.io.Serializable;

import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分得分计算接口
 */
public interface ISrcScoreCalcScore extends Serializable {

    void process(SrcScoreContext context);
}
