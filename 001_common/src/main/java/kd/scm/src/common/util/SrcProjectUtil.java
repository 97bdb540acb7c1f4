package kd.scm.src.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
