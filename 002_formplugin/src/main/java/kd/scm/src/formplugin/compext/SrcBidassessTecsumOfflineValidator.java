/*
 * Reports whether the view's bill has score type "2"; any other value, or none, gives false.
 */
package kd.scm.src.formplugin.compext;

import java.io.Serializable;

import kd.bos.form.IFormView;

/**
 * 技术评分汇总：评分方式(scoretype)为线下评分(2)
 */
public class SrcBidassessTecsumOfflineValidator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否线下评分
     */
    public boolean isOfflineScore(IFormView view) {
        return "2".equals(view.getModel().getDataEntity().getString("scoretype"));
    }
}
