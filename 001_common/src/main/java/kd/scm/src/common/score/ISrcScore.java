/*
 * Single-step contract that reads and writes a shared SrcScoreContext.
 */
package kd.scm.src.common.score;

import java.io.Serializable;

/**
 * 评分处理接口
 */
public interface ISrcScore extends Serializable {

    void process(SrcScoreContext context);
}
