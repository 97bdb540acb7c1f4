/*
 * Narrows the open API purchase list query when the request's data names "src_decision" as the
 * parent entity; other requests fall back to the interface's default filter. It reads the bill's
 * template flag and business opening state, then picks one of three filters. These are the
 * project's entries with entry status "C", entries of the bill's linked purchase list component,
 * or an id filter on 0.
 */
package kd.scm.src.webapi.query;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcProjectUtil;

public class SrcPurListStandApiQueryPlugin implements ApiQueryPlugin {
    private static final long serialVersionUID = 1L;

    @Override
    public QFilter getFilter(QFilter filter, Map<String, Object> reqData) {
        // Without a "data" entry the caller's filter passes through unchanged.
        Object data = reqData.get("data");
        if (null == data) {
            return filter;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = (Map<String, Object>) data;
        Object pentitykey = dataMap.get("pentitykey");
        // String.valueOf turns a missing key into "null", so a request without pentitykey takes
        // the default branch instead of throwing.
        if (StringUtils.equals(String.valueOf(pentitykey), "src_decision")) {
            QFilter attachFilter = getAttachFilter(dataMap);
            // getAttachFilter never returns null, so it is either ANDed onto the caller's filter
            // or used alone.
            return null == filter ? attachFilter : filter.and(attachFilter);
        }

        return ApiQueryPlugin.super.getFilter(filter, reqData);
    }

    /**
     * 按单据模板及商务开标状态构造采购清单过滤条件
     * @param dataMap 请求数据
     * @return 过滤条件
     */
    private QFilter getAttachFilter(Map<String, Object> dataMap) {
        Object billIdStr = dataMap.get("billid");
        // billid must be present and numeric; a missing value becomes "null" and Long.valueOf
        // throws NumberFormatException.
        Long billId = Long.valueOf(String.valueOf(billIdStr));
        QFilter filter = null;
        boolean isFilterProject = false;
        boolean isShowPurlistInfoBeforeBizOpe = false;
        Object pentitykey = dataMap.get("pentitykey");
        QFilter billFilter = new QFilter("id", "=", billId);
        DynamicObject billObj =
                QueryServiceHelper.queryOne(String.valueOf(pentitykey), "id,srctype,template.id,template.isattachpurlist", billFilter.toArray());
        if (null != billObj) {
            boolean isattachpurlist = billObj.getBoolean("template.isattachpurlist");
            // A bill that is not found, or a template that does not attach a purchase list, leaves
            // both flags false and ends in the id = 0 filter.
            if (isattachpurlist) {
                isFilterProject = true;
                // Before business opening, the flow configuration's extension parameter decides
                // whether the linked list may be shown. If it may, the project filter is dropped
                // in favour of the linked list filter.
                if (!SrcProjectUtil.hasBizOpen(billId)) {
                    // 开标前
                    long sourceFlowId = billObj.getLong("srctype");
                    isShowPurlistInfoBeforeBizOpe = ExtParameterUtils.convertToBoolen(
                            ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isShowPurlistInfoBeforeBizOpe", false, billId));
                    if (isShowPurlistInfoBeforeBizOpe) {
                        // 开标前查看关联清单
                        isFilterProject = false;
                    }
                }
            }
        }
        if (isFilterProject) {
            filter = new QFilter("project", "=", billId);
            // Only entries in status "C" of this project are kept.
            filter.and("entrystatus", "=", "C");
        } else if (isShowPurlistInfoBeforeBizOpe) {
            String entityKey = String.valueOf(dataMap.get("entitykey"));
            // 获取关联采购清单信息
            DynamicObject obj = TemplateUtil.getComponentData(String.valueOf(billIdStr), entityKey);
            // When the template has no component data for the bill, the filter falls back to
            // billid 0.
            filter = new QFilter("billid", "=", null == obj ? Long.valueOf(0l) : obj.getPkValue());
        } else {
            filter = new QFilter("id", "=", Long.valueOf(0l));
        }
        return filter;
    }

}
