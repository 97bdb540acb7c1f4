/*
 * Each property change is forwarded, with the view and the event, to every
 * "SrcBidOpenConfigSetBizScorer" extension instance. After binding, the four score-ratio fields
 * become editable when the parent bill is in status "A" and the ratios sum to no more than zero.
 */
package kd.scm.src.formplugin.comp;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.formplugin.compext.SrcBidOpenConfigSetBizScorer;

public class SrcBidopenConfigEditSetBizScorer extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        setBizScorer(getView(), e);
    }

    private void setBizScorer(IFormView view, PropertyChangedArgs evt) {
        // The extension instances are fetched again on every property change.
        List<SrcBidOpenConfigSetBizScorer> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(SrcBidOpenConfigSetBizScorer.class.getSimpleName(), null);
        for (SrcBidOpenConfigSetBizScorer validator : validators) {
            validator.setBizScorer(view, evt);
        }
    }

    /**
     * 父单据为暂存状态且各评分比例合计不大于0时，允许编辑评分比例
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        // This other-ratio rule runs first, so the enabling below can still turn "ratio_oth" on.
        PdsCommonUtils.isEnableOthRatio(this.getView(), "ratio_oth");
        BigDecimal ratio_tec = this.getModel().getDataEntity().getBigDecimal("ratio_tec");
        BigDecimal ratio_biz = this.getModel().getDataEntity().getBigDecimal("ratio_biz");
        BigDecimal ratio_oth = this.getModel().getDataEntity().getBigDecimal("ratio_oth");
        BigDecimal ratio_syn = this.getModel().getDataEntity().getBigDecimal("ratio_syn");
        // If all four ratios are 0, the sum is 0 and the fields are enabled; any positive sum
        // leaves them as they are.
        if ("A".equals(parentView.getModel().getDataEntity().getString("billstatus")) && ratio_tec.add(ratio_biz).add(ratio_oth).add(ratio_syn).compareTo(BigDecimal.ZERO) <= 0) {
            getView().setEnable(true, new String[]{"ratio_biz", "ratio_tec", "ratio_oth", "ratio_syn"});
        }
    }
}
