/*
 * Wraps quote-bill (tnd_quotebill) work for a project. Building and saving first-round quote bills
 * reuses the tender-bill builder in SrcTenderUtil, and a status check asks whether a bill's
 * supplier has a quote past status A.
 */
package kd.scm.src.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        // The builder skips suppliers that already have a first-round quote bill, so a second call
        // with the same rows saves nothing new.
        PdsCommonUtils.saveDynamicObjects(SrcTenderUtil.createFirstTurnBills("tnd_quotebill", projectObjs, supplierRows));
    }

    /**
     * 单据(收费单等)的供应商在其项目下是否已提交报价单(单据状态非暂存)
     *
     * @param billObj 带 project、supplier 的单据
     * @return
     */
    public static boolean isSupplierQuoted(DynamicObject billObj) {
        QFilter qfilter = new QFilter("project", "=", billObj.getLong("project.id")).and("supplier", "=", billObj.getLong("supplier.id"))
                .and("billstatus", "!=", "A");
        return QueryServiceHelper.exists("tnd_quotebill", qfilter.toArray());
    }
}
