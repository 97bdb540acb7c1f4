/*
 * Adds the selected quote rows to the project's non-supplementary negotiation bill, or creates a
 * new bill. After that it marks the project's open status and shows the "viewnegbill" control.
 * process hands off to addNegBill, which runs createNegotiateBill first and stops if that step
 * marked the context as failed. Failures come back through the StringBuilder that
 * SrcNegotiateUtil.createNegotiateBill fills, and they become the context's message. On success,
 * the resulting bill id is put in the page cache under "billid".
 */
package kd.scm.src.formplugin.negotiate;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcNegotiateAddNegBill implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.addNegBill(context);
    }

    /**
     * The bill step runs first. The project status update, the control reveal and the success
     * message happen only if the context is still successful, so a failed creation leaves the
     * project status unchanged.
     */
    protected void addNegBill(ExtPluginContext context) {
        createNegotiateBill(context);
        if (!context.isSucced()) {
            return;
        }
        SrcBidOpenFacade.setProjectOpenStatus(context.getProjectId());
        context.getView().setVisible(true, new String[] { "viewnegbill" });
        context.setMessage(ResManager.loadKDString("添加议价成功", "SrcNegotiateAddNegBill_0", "scm-src-formplugin", new Object[0]));
    }

    private void createNegotiateBill(ExtPluginContext context) {
        String billId = "";// 议价单id
        String turns = "";
        String formId = "src_negotiatebill";
        //获取srm项目的id
        String pkValue = String.valueOf(context.getProjectId());
        // Passed into each SrcNegotiateUtil.createNegotiateBill call; any content left in it at
        // the end marks the whole action as failed.
        StringBuilder errorMessage = new StringBuilder();
        DynamicObject multiquotebill = null;
        Map<String, List<DynamicObject>> selectData = SrcNegotiateUtil.getQuoteData(context.getView());
        // Only this project's bills with "isreplenish" equal to "0" are looked up; a null result
        // leads to creating a brand-new bill with empty turns.
        QFilter qfilter = new QFilter("project.id", "=", context.getProjectId()).and("isreplenish", "=", "0");// 按项目过滤非补充的单据
        multiquotebill = SrcNegotiateUtil.getQuoteBill(formId, qfilter);// 查找议价单
        if(multiquotebill != null){
            // When the existing bill is updated in place, this id stays the result; only the
            // create branches replace it with the returned id.
            billId = multiquotebill.getString("id");
            String bizstatus = multiquotebill.getString("bizstatus");
            String billstatus = multiquotebill.getString("billstatus");

            //判断是否已经截止
            Date deadline = multiquotebill.getDate("deadline");
            boolean isDead = false;
            // A null deadline never counts as expired; otherwise the current time from
            // TimeServiceHelper must be strictly after the deadline.
            if(null != deadline && TimeServiceHelper.now().after(deadline)){
                isDead = true;
            }

            // An audited or closed bill, or one past its deadline, is never edited in place; a new
            // bill is created from it and given its turns value.
            if (StringUtils.equals(bizstatus, BillStatusEnum.AUDIT.getVal()) || StringUtils.equals(bizstatus, BillStatusEnum.CLOSED.getVal()) || isDead) {//议价单为审核或关闭状态
                //创建一个新版本的议价单
                turns = multiquotebill.getString("turns");
                billId =SrcNegotiateUtil.createNegotiateBill(multiquotebill, selectData, formId, pkValue, turns, errorMessage);

            } else {
                String negotiateType = multiquotebill.getString("negotiatetype");
                // Any other combination, such as an online type or an offline type whose
                // billstatus is not "C", falls through and writes the selected data into the
                // existing bill.
                if ((SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue().equals(negotiateType) || SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue().equals(negotiateType)) && StringUtils.equals(billstatus,"C")) {
                    // 线下议价且单据状态为C，创建一个新版本的议价单
                    turns = multiquotebill.getString("turns");
                    billId =SrcNegotiateUtil.createNegotiateBill(multiquotebill, selectData, formId, pkValue, turns, errorMessage);
                } else {
                    //更新议价单
                    SrcNegotiateUtil.setMultiquotecomdata(multiquotebill, selectData);
                }
            }
        }else{
            //创建一个新的议价单
            billId =SrcNegotiateUtil.createNegotiateBill(multiquotebill, selectData, formId, pkValue, turns, errorMessage);
        }

        // The error check comes before the cache write, so a failed creation never stores a bill
        // id in the page cache.
        if (errorMessage.length() > 0) {
            context.setSucced(false);
            context.setMessage(errorMessage);
        } else {
            IPageCache pageCache = context.getView().getPageCache();
            pageCache.put("billid", billId);
        }
    }

}
