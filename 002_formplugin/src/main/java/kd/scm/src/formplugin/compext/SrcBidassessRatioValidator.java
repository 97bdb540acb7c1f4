/*
 * When a score field changes to a non-null value, loads the bid-open settings whose id is the
 * bill's parentid. It then compares the new score with the ratio for that score kind. A score
 * above the ratio shows a tip and clears the field, and no settings or no ratio means no check.
 */
package kd.scm.src.formplugin.compext;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 快速评标得分校验：技术、商务、其他得分（tecscore、bizscore、othscore）不能大于项目评标设置（src_bidopen_config，与项目同id）中
 * 对应的占比（ratio_tec、ratio_biz、ratio_oth），超出时提示并清空该得分；项目没有评标设置时不校验
 */
public class SrcBidassessRatioValidator {

    public void verifyLargeRatio(IFormView view, PropertyChangedArgs evt) {
        // Only the first change of the set is checked.
        ChangeData changeData = evt.getChangeSet()[0];
        if (changeData.getNewValue() == null) {
            return;
        }
        // parentid is read as a string and parsed, so a blank or non-numeric value throws
        // NumberFormatException.
        Object projectId = Long.valueOf(view.getModel().getDataEntity().getString("parentid"));
        DynamicObject configObj = BusinessDataServiceHelper.loadSingle(projectId, "src_bidopen_config");
        if (configObj == null) {
            return;
        }
        String scoreKey = evt.getProperty().getName();
        // The ratio field comes from the first three letters of the changed field. For example,
        // tecscore reads ratio_tec and othscore reads ratio_oth.
        BigDecimal ratio = configObj.getBigDecimal("ratio_" + scoreKey.substring(0, 3));
        BigDecimal score = new BigDecimal(String.valueOf(changeData.getNewValue()));
        // A score equal to the ratio is allowed. With ratio 30.00, a score of 30.5 is refused and
        // the tip shows "30".
        if (ratio != null && score.compareTo(ratio) > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("得分不能大于评标设置中的占比(%1$s)。",
                    "SrcBidassessRatioValidator_0", "scm-src-formplugin", new Object[0]), ratio.stripTrailingZeros().toPlainString()));
            view.getModel().setValue(scoreKey, null, changeData.getRowIndex());
        }
    }
}
