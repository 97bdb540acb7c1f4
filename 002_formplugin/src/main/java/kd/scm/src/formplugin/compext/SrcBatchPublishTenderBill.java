/*
 * Publishes bid documents to the selected suppliers of a sourcing project. batchPublishTenderBill
 * reads the selected rows and, depending on the operation key, creates tender bills or quote
 * bills. It then checks whether bills of that type exist for those suppliers in the NEGOTIATE00
 * round. If they do, it flags the matching bid-open supplier entries as published and reports how
 * many bills were found; otherwise it shows a failure message.
 */
package kd.scm.src.formplugin.compext;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TenderSupplierUtils;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * 批量发标：为选中的供应商生成投标单或报价单，并标记发布状态
 */
public class SrcBatchPublishTenderBill implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        batchPublishTenderBill(context);
    }

    protected void batchPublishTenderBill(ExtPluginContext context) {
        // Nothing happens when no row is selected; TenderSupplierUtils decides which rows count as
        // selected.
        List<DynamicObject> selectedRowDatas = TenderSupplierUtils.getSelectedRowDatas(context);
        if (selectedRowDatas.size() == 0) {
            return;
        }

        // Supplier ids narrow the check query below, and srcentryid values pick out the bid-open
        // supplier entries to flag.
        Set<Long> supplierIds = selectedRowDatas.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
        Set<Long> srcEntryIds = selectedRowDatas.stream().map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());

        // The project is loaded in full from src_project using the context's key and handed to the
        // bill-creation utilities.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(context.getProjectObj().getPkValue(), "src_project");
        String tndBillName = null;
        String isPublish = null;
        // bidpublish selects tender bills and the isbidpublish flag, and viepublish selects quote
        // bills and isviepublish; these two names drive both the check query and the flag update.
        if (context.getOperationKey().equals("bidpublish")) {
            tndBillName = "tnd_tenderbill";
            isPublish = "isbidpublish";
            /*
             * 供给平台生成投标单
             */
            SrcTenderUtil.createTenderBill(new DynamicObject[]{projectObj}, selectedRowDatas, true);
        }
        if (context.getOperationKey().equals("viepublish")) {
            tndBillName = "tnd_quotebill";
            isPublish = "isviepublish";
            /*
             * 供给平台生成报价单
             */
            SrcQuoteUtil.createQuoteBillBySupCol(new DynamicObject[]{projectObj}, selectedRowDatas);
        }

        // The check finds bills of the chosen type for this project, in the NEGOTIATE00 round, for
        // any of the selected suppliers.
        QFilter qfilter = new QFilter("project", "=", context.getProjectObj().getPkValue());
        qfilter.and("turns", "=", QuoteTurnsEnums.NEGOTIATE00.getValue());
        qfilter.and("supplier", "in", supplierIds);

        DynamicObjectCollection rows = QueryServiceHelper.query(tndBillName, "suppliertype,supplier", qfilter.toArray());
        if (null == rows || rows.size() == 0) {
            context.getView().showMessage(
                    ResManager.loadKDString("发标处理失败", "SrcBatchPublishTenderBill_0", "scm-src-formplugin", new Object[0])
            );
        } else {
            // Only entries of this project whose id is one of the selected srcentryid values are
            // loaded, and only the flag field is read.
            QFilter tenderFilter = new QFilter("billid", "=", context.getProjectObj().getPkValue());
            tenderFilter.and("id", "in", srcEntryIds);
            DynamicObject[] tenderRows = BusinessDataServiceHelper
                    .load("src_bidopensupplier", isPublish, tenderFilter.toArray());

            for (DynamicObject tenderRow : tenderRows) {
                // The flag is stored as the string 1.
                tenderRow.set(isPublish, "1");
            }

            PdsCommonUtils.saveDynamicObjects(tenderRows);
            // The reported count is the number of bills the check query found, which can differ
            // from the number of entries flagged.
            context.getView().showMessage(
                    String.format(
                            ResManager.loadKDString("发标处理成功，共发布(%1$s)张单据", "SrcBatchPublishTenderBill_1", "scm-src-formplugin", new Object[0]),
                            rows.size()
                    )
            );
        }

    }
}
