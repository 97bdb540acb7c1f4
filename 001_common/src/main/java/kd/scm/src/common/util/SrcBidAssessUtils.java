package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评标的公共方法
 */
public class SrcBidAssessUtils {

    /** 开标顺序：技术与商务分开并行开标 */
    private static final String PARALLEL_OPEN = "3";

    /**
     * 并行开标时的技术评标：评标单(src_bidassess)评非成本类指标
     */
    public static boolean isParallelOpenTec(DynamicObject billObj) {
        return PARALLEL_OPEN.equals(billObj.getString("opentype"))
                && "src_bidassess".equals(billObj.getDataEntityType().getName());
    }

    /**
     * 并行开标时的商务评标：比价单(src_compare)评成本类指标
     */
    public static boolean isParallelOpenBiz(DynamicObject billObj) {
        return PARALLEL_OPEN.equals(billObj.getString("opentype"))
                && "src_compare".equals(billObj.getDataEntityType().getName());
    }
}
