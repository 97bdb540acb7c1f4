/*
 * Prepares a negotiation bill's "entryentity" rows before save or submit. It acts only when the
 * parent view's entity is "src_negotiatebill" and the current view's entity is not
 * "src_purlist_item". It then rejects an empty entry list, sets "billtype" from the negotiation
 * type, and recalculates local price and amount for the two offline negotiation types. The empty
 * check comes first, so neither later step ever runs on zero rows.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

public class SrcNegotiatePreSaveData implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.preSaveData(context);
    }

    protected void preSaveData(ExtPluginContext context) {

        // For any other parent form the handler does nothing and the context stays successful.
        if (!"src_negotiatebill".equals(context.getView().getParentView().getEntityId())) {
            return;
        }

        if (Objects.equals(context.getView().getEntityId(), "src_purlist_item")) {
            return;
        }

        DynamicObjectCollection purlistObjs = context.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (purlistObjs.size() == 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("议价单信息为空,不允许保存/提交", "SrcNegotiatePreSaveData_0", "scm-src-formplugin", new Object[0]));
            return;
        }

        //按议价方式设置单据类型
        this.initBillType(context);

        // The offline check here reads "negotiatetype" from the parent view's model, while
        // initBillType reads it from this view's own data entity.
        String negotiateType = context.getView().getParentView().getModel().getDataEntity().getString("negotiatetype");
        if (Objects.equals(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue(), negotiateType)
            || Objects.equals(SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue(), negotiateType)) {
            calcLocalAmount(context, purlistObjs);
        }
    }

    private void initBillType(ExtPluginContext context) {
        DynamicObject data = context.getView().getModel().getDataEntity(true);
        DynamicObjectCollection cols = data.getDynamicObjectCollection("entryentity");
        int rowCount = cols.size();

        String negotiateType = data.getString("negotiatetype");
        // Every type except the two offline ones gets "3"; offline purchase-list and offline
        // package get "4".
        String billType = "3";
        if (SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue().equals(negotiateType) ||
                SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue().equals(negotiateType)) {
            billType = "4";
        }
        for (int i = 0; i < rowCount; i++) {
            context.getView().getModel().setValue("billtype", billType);
        }
    }

    /**
     * Builds a "src_compare" calculation context for the parent's project, with a new
     * SrcGlobalCalcContext and the flag false. It gives the context every entry row as an array,
     * and the local-amount calculator then works out local price and amount for those rows.
     */
    private void calcLocalAmount(ExtPluginContext context, DynamicObjectCollection purlistObjs) {
        long projectId = context.getView().getParentView().getModel().getDataEntity().getLong("project.id");
        SrcCalcContext calcContext = SrcCalcHelper.createContext("src_compare", projectId, new SrcGlobalCalcContext(), false);
        calcContext.setPurlistObjs(purlistObjs.toArray(new DynamicObject[purlistObjs.size()]));
        SrcCalcHelper.getCalcLocalAmountInstance().calcLocalPriceAndAmount(calcContext);
    }
}
