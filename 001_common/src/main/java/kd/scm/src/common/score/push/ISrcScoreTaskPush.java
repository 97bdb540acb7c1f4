/*
 * One registered push step; pushScoreTask runs each one on the shared push context.
 */
package kd.scm.src.common.score.push;

import java.io.Serializable;

import kd.scm.src.common.score.SrcScoreTaskContext;

/**
 * 评分任务下达步骤接口
 */
public interface ISrcScoreTaskPush extends Serializable {

    void process(SrcScoreTaskContext context);
}
