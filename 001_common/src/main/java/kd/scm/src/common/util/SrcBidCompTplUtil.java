package kd.scm.src.common.util;

import kd.bos.orm.query.QFilter;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * 寻源流程（组件模板）单据的公共方法
 */
public class SrcBidCompTplUtil {

    /**
     * 流程单据列表的公共过滤：流程还未走到的单据（业务状态为未开始）不显示
     *
     * @param entityKey 列表单据标识
     * @return 过滤条件
     */
    public static QFilter getBillListFilter(String entityKey) {
        return new QFilter("bizstatus", "!=", SrcBizStatusEnum.NOTSTART.getVal());
    }
}
