package kd.scm.src.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 报价单的公共方法
 */
public class SrcQuoteUtil {

    /**
     * 按供应商行生成并保存第一轮报价单(同投标单的规则)
     *
     * @param projectObjs  项目
     * @param supplierRows 供应商行
     */
    public static void createQuoteBillBySupCol(DynamicObject[] projectObjs, List<DynamicObject> supplierRows) {
        PdsCommonUtils.saveDynamicObjects(SrcTenderUtil.createFirstTurnBills("tnd_quotebill", projectObjs, supplierRows));
    }
}
