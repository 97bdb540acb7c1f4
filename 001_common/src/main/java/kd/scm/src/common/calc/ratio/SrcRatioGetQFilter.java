/*
 * Builds the purchase-list query filter for one project and publishes the configured order-ratio
 * result codes on the shared SrcCalcContext. The project id comes from the context's bill id, and
 * both outputs are stored back on the context for later ratio steps.
 */
package kd.scm.src.common.calc.ratio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.src.common.calc.SrcCalcContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 中标服务费计算插件获取参数，执行重新计算
 * 物料清单查询过滤条件
 */
public class SrcRatioGetQFilter implements ISrcRatioPrepare {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {

        List<Long> billIds = new ArrayList<Long>();
        // The bill id is parsed with Long.valueOf, so a non-numeric id fails here with
        // NumberFormatException before any filter is built.
        billIds.add(Long.valueOf(context.getBillId()));

        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        // With no parameter value the default list is used, so for example ",1,2,5," splits to "",
        // "1", "2", "5" and the empty-string filter leaves the codes 1, 2 and 5.
        String orderRatio = orderRatioObj == null ? ",1,2,5," : String.valueOf(orderRatioObj);
        List<String> orderRatioResults = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        // The codes are only stored on the context here; this filter does not add a result
        // condition, unlike the total-calculation variant.
        context.setOrderRatioResults(orderRatioResults);

        // 收集物料清单查询条件
        QFilter purlistFilter = new QFilter("project.id", "in", billIds);
        // Only non-discarded rows whose entry status is opened, decided or signed take part in the
        // calculation.
        purlistFilter.and("isdiscarded", "=", "0");
        purlistFilter.and("entrystatus", "in",
                Arrays.asList(ProjectStatusEnums.OPENED.getValue(), ProjectStatusEnums.DECIDED.getValue(),
                        ProjectStatusEnums.SIGNED.getValue()));
        context.setPurlistFilter(purlistFilter);
    }

}
