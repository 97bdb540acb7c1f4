package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * 寻源项目的公共方法
 */
public class SrcProjectUtil {

    /**
     * 项目是否已商务开标：有任一标段已商务开标
     *
     * @param projectId 项目id
     * @return 是否已商务开标
     */
    public static boolean hasBizOpen(Long projectId) {
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("isbizopen", "=", "1");
        return QueryServiceHelper.exists("src_bidopenpackage", filter.toArray());
    }

    /**
     * 单据所属项目是否已终止：与单据同 id 的寻源项目业务状态为已终止
     *
     * @param billObj 项目或其流程单据
     * @return 是否已终止
     */
    public static boolean isEnded(DynamicObject billObj) {
        QFilter filter = new QFilter("id", "=", billObj.getPkValue());
        filter.and("bizstatus", "=", SrcBizStatusEnum.ENDED.getVal());
        return QueryServiceHelper.exists("src_project", filter.toArray());
    }
}
