/*
 * Checks a bid-decision change before it is saved, using the entryentity rows of the
 * src_decisionchg component in the event's params. It fails when no row is flagged isnew or when
 * every row's result_new is "6". For projects that require it, it then checks order ratios: listed
 * results may not have a zero ratio, and within each package one item's ratios must sum to exactly
 * 100. A failing check sets the message and success false on the shared result, and later checks
 * return when success is already false.
 */
package kd.scm.src.common.change;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * @description  变更单保存校验
 *
 */
public class SrcBidNumResValidateService implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();

        this.validateChgData(validateEvent, result);
        return result;
    }

    /**
     * With empty params or an empty entry collection this returns early, which also skips the
     * ratio check, since that is only reached at the end.
     */
    private void validateChgData(ValidateEvent validateEvent, ValidateResult result){
        if (!result.isSuccess()) {
            return;
        }
        Map<String, Object> paramMap = validateEvent.getParams();
        if (CollectionUtils.isEmpty(paramMap)) {
            return;
        }
        Object decisionChgCompObj = paramMap.get("src_decisionchg");
        if (decisionChgCompObj instanceof DynamicObject) {
            DynamicObject decisionCompData = (DynamicObject) decisionChgCompObj;
            DynamicObjectCollection rows = decisionCompData.getDynamicObjectCollection("entryentity");
            int rowCount = rows.size();
            if(rowCount == 0){
                return;
            }

            // At least one row must have isnew set; otherwise the change is rejected as having no
            // data change.
            if (!rows.stream().anyMatch(e -> e.getBoolean("isnew"))) {
                result.setMessage(ResManager.loadKDString("数据无变化，不需要提交。", "SrcBidNumResValidateService_4", "scm-src-common"));
                result.setSuccess(false);
                return;
            }

            // Counts rows whose new result is "6": with three rows all at "6" the count equals the
            // row count and the save fails, while two of three passes.
            int unRecommandCount = 0;
            for (DynamicObject row : rows) {
                String result_New = row.getString("result_new");
                if("6".equals(result_New)) {
                    unRecommandCount++;
                }
            }
            if (rowCount == unRecommandCount){
                result.setMessage(ResManager.loadKDString("不能全部设置为不推荐。", "SrcBidNumResValidateService_1", "scm-src-common"));
                result.setSuccess(false);
                return;
            }
        }
        this.verifyOrderRatio(validateEvent, result);
    }

    /**
     *   校验中标推荐-供应商中标份额：份额不能为0，且同一标书下同一物料的份额之和必须为100
     *
     * @param validateEvent  校验事件
     * @param result 校验结果
     */
    private void verifyOrderRatio(ValidateEvent validateEvent, ValidateResult result) {
        if (!result.isSuccess()) {
            return;
        }
        StringBuilder materialName = new StringBuilder();

        Map<String, Object> paramMap = validateEvent.getParams();
        if (CollectionUtils.isEmpty(paramMap)) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue((DynamicObject) validateEvent.getObj().get("project"));
        // 不需要校验份额的项目直接返回
        if (!SrcWinruleUtils.isNeedValidateOrderRatio(projectId)) {
            return;
        }
        Object decisionChgCompObj = paramMap.get("src_decisionchg");
        if (decisionChgCompObj instanceof DynamicObject) {
            DynamicObject decisionCompData = (DynamicObject) decisionChgCompObj;
            DynamicObjectCollection rows = decisionCompData.getDynamicObjectCollection("entryentity");
            // 从参数中读取需要校验份额的中标结果
            String orderRatio = (String) ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
            // The parameter is a comma-separated list of result codes that need a ratio; empty
            // segments are dropped, so "x,,y" gives [x, y], and only rows whose result_new is in
            // this list are checked below.
            List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            //如果所采购物料的份额为空，提示用户设置份额。
            Boolean orderRatioIsBreak = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result_new")))
                    .anyMatch(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("orderratio_new")) == 0);
            // The zero test uses compareTo, so 0.00 also fails, and the first such row ends the
            // method before any sum is checked.
            if (orderRatioIsBreak) {
                // The message names every configured code by display name, joined with "/", not
                // only the offending ones.
                String message = orderRatioIndex.stream().map(str -> PdsLettersTypeEnum.fromVal(str).getName()).collect(Collectors.joining("/"));
                result.setMessage(String.format(ResManager.loadKDString("%1$s供应商份额不能为空。", "SrcBidNumResValidateService_2", "scm-src-common"), message));
                result.setSuccess(false);
                return;
            }

            //按标书分组校验
            Map<String, List<DynamicObject>> packageNameMap = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result_new")))
                    .collect(Collectors.groupingBy(row -> row.getString("package.id")));
            // Rows are grouped by package.id and then by purlist.id, so one item in two packages
            // is summed separately.
            for (Map.Entry<String, List<DynamicObject>> packageNameEntry : packageNameMap.entrySet()) {
                //按采购清单分组，校验同一物料的份额之和
                Map<String, List<DynamicObject>> materialNameMap = packageNameEntry.getValue().stream().collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
                for (Map.Entry<String, List<DynamicObject>> materialNameEntry : materialNameMap.entrySet()) {
                    // Ratios of 60 and 40 give 100 and pass; 60 and 30 give 90, and the item's
                    // purlist.materialnane from its first row is appended after a comma.
                    BigDecimal sum = materialNameEntry.getValue().stream().map(e -> e.getBigDecimal("orderratio_new")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (sum.compareTo(new BigDecimal(100)) != 0) {
                        materialName.append(',').append(materialNameEntry.getValue().get(0).getString("purlist.materialnane"));
                    }
                }

            }
            // substring(1) drops the leading comma; "%。" is passed as an argument so the percent
            // sign is not read as a format specifier.
            if(materialName.length() > 0){
                result.setMessage(String.format(ResManager.loadKDString("标的名称为%1$s多个供应商中标份额之和必须为100%2$s",
                        "SrcBidNumResValidateService_5",
                        "scm-src-common",
                        new Object[0]),
                        materialName.substring(1),
                        "%。"));
                result.setSuccess(false);
            }
        }
    }


}
