package kd.scm.src.webapi.query;

import java.util.Map;

import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;

public class SrcDecisionApiQueryPlugin implements ApiQueryPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public QFilter getFilter(QFilter filter, Map<String, Object> reqData) {
        // Requests without a "data" entry keep the caller's filter unchanged. Otherwise the common
        // src_decision list filter and the extension filters are both ANDed onto it, or used alone
        // when no filter is passed.
        Object data = reqData.get("data");
        if (null == data) {
            return filter;
        }
        // 扩展过滤条件
        QFilter decisionQfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", "src_decision", null, null);
        QFilter commFilter = SrcBidCompTplUtil.getBillListFilter("src_decision");

        return null == filter ? commFilter.and(decisionQfilter) : filter.and(commFilter.and(decisionQfilter));
    }
}
