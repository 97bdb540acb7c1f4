/*
 * A serializable check of score data, run by process on a score context.
 */
package kd.scm.src.common.score.verify;

import java.io.Serializable;

import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分数据校验接口
 */
public interface ISrcScoreVerifyData extends Serializable {

    void process(SrcScoreContext context);
}
