/*
 * Extension step that loads score data into the shared score context.
 */
package kd.scm.src.common.score.prepare;

import java.io.Serializable;

import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分数据加载接口
 */
public interface ISrcScoreLoadData extends Serializable {

    void process(SrcScoreContext context);
}
