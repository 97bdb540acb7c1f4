/*
 * Component-template service for aptitude-audit forms. Before the allopen, pushaptitude,
 * repushaptitude and recalculate operations, it saves the bill and cancels the operation if the
 * save fails; other keys go to the base class. A change of suppliertype or aptitudetype reloads
 * the components from the current template. Component visibility depends on the data entity's
 * bid-opening settings and on whether aptitude results exist.
 */
package kd.scm.src.common.comptpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * 寻源资审资格预审组件模板服务类
 */
public class SrcAptitudeAudit2CompTplServiceImpl extends PdsCompTplServiceImpl {

    @Override
    public void beforeDoOperation(PdsCompTplContext context) {
        this.initParam(context);
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
        String opKey = ((AbstractOperate)beforeDoOperation.getSource()).getOperateKey();
        switch (opKey) {
            // "allopen" has no break: it first saves the data entity through PdsCommonUtils, then
            // falls through to the same save operation as the three cases below.
            case "allopen":
                PdsCommonUtils.saveDynamicObjects(this.getModel().getDataEntity(true));
            case "pushaptitude":
            case "repushaptitude": // 推送供应商需先保存单据
            case "recalculate": { // 重开资审结果计算和排名也先保存单据
                boolean isSuccess = this.doOperation("save");
                if (!isSuccess) {
                    beforeDoOperation.setCancel(true); // 保存失败的话，取消其他业务处理
                }
                break;
            }
            default:
                // Operation keys other than the four listed keep the base class behaviour.
                super.beforeDoOperation(context);
                break;
        }
    }

    @Override
    public void propertyChanged(PdsCompTplContext context) {
        this.initParam(context);
        PropertyChangedArgs e = context.getPropertyChangeArgs();
        String key = e.getProperty().getName();
        switch (key) {
            case "suppliertype":
            case "aptitudetype": {
                // 读取组件
                Object template = this.getModel().getValue("template");
                if (template != null) {
                    DynamicObject templateObj = (DynamicObject)template;
                    super.clearComponents(); // 清除原有的组件后加上新的
                    this.loadComponents(templateObj);
                }
                break;
            }
        }

        // The base handler runs for every property, including the two handled above.
        super.propertyChanged(context);
    }

    @Override
    public boolean isShowComponent(String compKey) {
        //控制标书开标信息是否显示
        switch (compKey){
            case "src_bidopen_tender":
            case "src_tenderinfo_summary":
            case "src_tender_quick":
            case "src_tenderinfo":
            case "src_biddiscard":
                // All five tender-related components share this one visibility rule.
                return PdsCommonUtils.isShowTenderBeforeBidOpen(getModel().getDataEntity());
            case "src_bidopen_open":
                // The two opening components exclude each other, so exactly one is shown depending
                // on isOpenBySupplier.
                return !PdsCommonUtils.isOpenBySupplier(getModel().getDataEntity());
            case "src_supplier_open":
                return PdsCommonUtils.isOpenBySupplier(getModel().getDataEntity());
            case "src_purlist_item":
                return PdsCommonUtils.isShowPurlistItemBeforeOpen(getModel().getDataEntity());
            case "src_aptitudedetail2" :
            case "src_aptituderesult2":
            case "src_scoresuggestion":
                //存在资审结果时才显示
                return SrcAptitudeUtils.isExistsAptitudeResult(getView());
            default:
                return super.isShowComponent(compKey);
        }
    }

}
