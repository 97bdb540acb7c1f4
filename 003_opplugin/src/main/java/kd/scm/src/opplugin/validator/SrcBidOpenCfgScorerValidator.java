/*
 * Requires every scoring entry row to list at least one scorer, unless the bill's score or
 * aptitude type is "2", in which case no scorer list is needed. The field that holds this type
 * depends on the bill type. A row with no scorers is reported by its 1-based row number, using the
 * word for judges or for qualification reviewers depending on the business object. All row
 * messages are joined into one failure.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.collections.CollectionUtils;

/**
 * 评分设置分录评委列表校验
 */
public class SrcBidOpenCfgScorerValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // A missing bill is skipped here, so this check passes when there is no bill.
        if (null == billObj) {
            return;
        }
        // 评分类型为"2"时无需设置评委名单
        if (billObj.getDataEntityType().getName().equals("src_aptitudeconfig")
                || billObj.getDataEntityType().getName().equals("src_aptitudeconfig2"))
        {
            // Aptitude configs read the aptitude type from the referenced project, evaluation
            // configs read the project's score type, and other bills read their own scoretype.
            if ("2".equals(billObj.getString("projectf7.aptitudetype"))) {
                return;
            }
        } else if (billObj.getDataEntityType().getName().equals("src_evaluateconfig")) {
            if("2".equals(billObj.getString("projectf7.scoretype"))){
            	return;
            }
        }else {
            if ("2".equals(billObj.getString("scoretype"))) {
                return;
            }
        }

        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");

        // An empty entry list fails at once, because there are no rows whose scorers could be
        // checked.
        if (null == rows || rows.size() == 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("评分设置分录不能为空。", "SrcBidOpenCfgScorerValidator_5", "scm-src-opplugin", new Object[0]));
            return;
        }

        StringBuilder message = new StringBuilder();
        int index = 1;
        String scorer;
        // The label comes from the business object code, not from the bill type: bid-opening and
        // evaluation configs say judge, and anything else says qualification reviewer.
        if (Objects.equals(context.getBizObject(), "src_bidopen_config")
                || Objects.equals(context.getBizObject(), "src_evaluateconfig")) {
            scorer = ResManager.loadKDString("评委", "SrcBidOpenCfgScorerValidator_1", "scm-src-opplugin", new Object[0]);
        } else {
            scorer = ResManager.loadKDString("资审人员", "SrcBidOpenCfgScorerValidator_2", "scm-src-opplugin", new Object[0]);
        }
        for (DynamicObject row : rows) {
            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
            if (CollectionUtils.isEmpty(scorers)) {
                // Each message after the first is preceded by a newline, so every row's message
                // starts on its own line.
                if (message.length() > 0) {
                    message.append("\n");
                    message.append(String.format(ResManager.loadKDString("第%1$s行的%2$s不能为空。", "SrcBidOpenCfgScorerValidator_3", "scm-src-opplugin", new Object[0]), index, scorer));
                }else {
                	message.append(String.format(ResManager.loadKDString("第%1$s行的%2$s不能为空。", "SrcBidOpenCfgScorerValidator_3", "scm-src-opplugin", new Object[0]), index, scorer));
                }

            }
            // index counts every row, including rows that pass, so it matches the row position the
            // user sees; for example, rows 1 and 3 without scorers are reported as 1 and 3.
            index++;
        }
        if(StringUtils.isNotBlank(message.toString())){
        	context.setSucced(false);
            context.setMessage(message.toString());
        }
       
    }
}
