/*
 * List plugin that steps in before two list operations run. For "changequery" it passes the id of
 * the selected row to a modal src_changequery page. For "bidchange" it needs exactly one selected
 * row and asks SrcBidChangeUtil whether that project already has a change bill. It then either
 * opens a new src_bidchange bill in a main tab or cancels the operation with a message. The
 * private openBillPage helper builds the show parameter for that new bill.
 */
package kd.scm.src.common.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class ListOpenChangePage extends AbstractListPlugin {

    /**
     * Builds a bill show parameter from the page key, primary key, status and show type, then
     * shows it from currView. A null billId with EDIT status opens a new empty bill. A null
     * paramMap or closeCallBack is simply not set.
     */
    private static void openBillPage(IFormView currView, String pageKey, Object billId, BillOperationStatus openStatus,
                                     ShowType showType, Map<String, Object> paramMap, CloseCallBack closeCallBack) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(pageKey);
        bsp.setPkId(billId);
        bsp.setBillStatus(openStatus);
        bsp.getOpenStyle().setShowType(showType);
        if (paramMap != null) {
            bsp.setCustomParams(paramMap);
        }
        if (closeCallBack != null) {
            bsp.setCloseCallBack(closeCallBack);
        }
        currView.showForm(bsp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key picks the branch; any other key matches no case, so the operation goes
        // on untouched.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "changequery":
                long projectId = ListSelectUtils.selectOne(getView());
                Map<String, Object> paraMap = new HashMap<>(1);
                // Stored under "projectid", the same key that SrcBidChangeQuery.beforeBindData
                // reads to load the change bills.
                paraMap.put("projectid", projectId);
                OpenFormUtils.openDynamicPage(getView(), "src_changequery", ShowType.Modal, paraMap, null);
                break;
            case "bidchange":
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRowCollection rowCollection = list.getSelectedRows();
                // These are the primary keys of the rows selected in the billlistap list. The two
                // checks below show a tip and return without cancelling the operation.
                Object[] objects = rowCollection.getPrimaryKeyValues();
                if (objects.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择一条数据", "ListOpenChangePage_0", "scm-src-common", new Object[0]));
                    return;
                }
                if (objects.length > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只能选择一条数据", "ListOpenChangePage_1", "scm-src-common", new Object[0]));
                    return;
                }
                if (objects.length == 1) {
                    // Looks up an existing src_bidchange whose project field matches the selected
                    // key. Null means the project has none, so a new change bill opens with the
                    // project passed as the "project" custom parameter.
                    Object bidChangeId = SrcBidChangeUtil.getBidChangeObjId("src_bidchange", "project", objects[0]);
                    if (bidChangeId == null) {
                    	Map<String, Object> params =new HashMap<>(16);
                    	params.put("project", objects[0]);
                    	openBillPage(this.getView(), "src_bidchange", null, BillOperationStatus.EDIT, ShowType.MainNewTabPage, params, null);
                    } else {
                        // Only this branch cancels the operation, so it does not run while the
                        // project still has a change bill.
                        args.setCancel(true);
                        this.getView().showMessage(ResManager.loadKDString("该寻源项目已有未处理的变更单,请先处理",
                        		"ListOpenChangePage_2", "scm-src-common", new Object[0]));
                        return;
                    }

                }
                break;
        }
    }
}
