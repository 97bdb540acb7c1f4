package kd.scm.src.webapi.query;

import java.util.Map;

import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.src.common.util.SrcBidCompTplUtil;

public class SrcProjectApiQueryPlugin implements ApiQueryPlugin {
    private static final long serialVersionUID = 1L;

    @Override
    public QFilter getFilter(QFilter filter, Map<String, Object> reqData) {

        // Requests without a "data" entry keep the caller's filter unchanged. Otherwise the common
        // src_project list filter is ANDed onto it, or used alone when there is no caller filter.
        Object data = reqData.get("data");
        if (null == data) {
            return filter;
        }
        QFilter commFilter = SrcBidCompTplUtil.getBillListFilter("src_project");
        return null == filter ? commFilter : filter.and(commFilter);
    }

}
