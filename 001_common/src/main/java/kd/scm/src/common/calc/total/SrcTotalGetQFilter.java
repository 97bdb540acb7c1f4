/*
 * Builds the purchase-list query filter for a header-total calculation and stores it on
 * SrcCalcContext. For a decision-summary bill the project id list is widened first. The filter
 * also keeps only rows whose result code is among the configured order-ratio codes.
 */
package kd.scm.src.common.calc.total;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 中标服务费计算插件获取参数，执行重新计算 
 * 物料清单查询过滤条件
 */
public class SrcTotalGetQFilter implements ISrcTotalPrepare {

    @Override
    public void process(SrcCalcContext context) {

        List<Long> billIds = new ArrayList<Long>();
        billIds.add(Long.valueOf(context.getBillId()));

        // The list is handed to SrcCalcHelper.getAllProjectIds before the filter uses it, so any
        // ids it adds there widen the project.id condition.
        if (StringUtils.equals(context.getEntityName(), "src_decision_sum")) {
            SrcCalcHelper.getAllProjectIds(billIds);
        }

        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        String orderRatio = orderRatioObj == null ? ",1,2,5," : String.valueOf(orderRatioObj);
        // As in the ratio step, ",1,2,5," yields the codes 1, 2 and 5. If the parameter held only
        // commas the list would be empty.
        List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        // 收集物料清单查询条件
        QFilter purlistFilter = new QFilter("project.id", "in", billIds).and("isdiscarded", "=", "0")
                .and("entrystatus", "in", Arrays.asList(ProjectStatusEnums.OPENED.getValue(),
                        ProjectStatusEnums.DECIDED.getValue(), ProjectStatusEnums.SIGNED.getValue()))
                .and("result", "in", orderRatioIndex);
        context.setPurlistFilter(purlistFilter);
    }
}
