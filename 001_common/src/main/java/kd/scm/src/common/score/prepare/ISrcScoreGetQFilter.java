/*
 * Lets an extension add conditions to a score data query filter and return the combined filter.
 */
package kd.scm.src.common.score.prepare;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分数据过滤条件接口：在传入的条件上追加条件
 */
public interface ISrcScoreGetQFilter extends Serializable {

    QFilter buildQFilter(SrcScoreContext context, QFilter qfilter);
}
