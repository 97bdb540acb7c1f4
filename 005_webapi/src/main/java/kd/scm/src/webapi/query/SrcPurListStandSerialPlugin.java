/*
 * Serializes open API responses to JSON, and for query results reorders the returned rows to
 * follow the order of the same ids in "src_purlistf7" sorted by the "orderby001" setting. Rows are
 * indexed by their "id", the ids are queried in that order, and the row list is rebuilt from the
 * index. Rows whose id the query does not return are dropped, unless none match, in which case the
 * original rows stay. XML and other content types return null, and any exception is rethrown
 * wrapped in a RuntimeException.
 */
package kd.scm.src.webapi.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsOrderByUtils;

public class SrcPurListStandSerialPlugin implements ApiSerializerPlugin {
	
    private static final long serialVersionUID = 1L;

    @Override
    public SerializerResult serialize(Object response, String accept, String contentType) {
        try {
            // A null content type is handled as JSON.
            if (null == contentType || contentType.equals("application/json") || contentType.equals("application/x-www-form-urlencoded")) {
                if (response instanceof OpenApiResult) {
                    OpenApiResult result = (OpenApiResult)response;
                    Object data = result.getData();
                    if (data instanceof ApiQueryResult) {
                        ApiQueryResult dataResult = (ApiQueryResult)data;
                        List<Map<String, Object>> rowsList = dataResult.getRows();
                        // 用Map保存分录的内码，方案查询返回数据和内码的对应关系
                        Map<Long, Map<String, Object>> entryIdMap = new HashMap<>(rowsList.size());
                        for (Map<String, Object> rowMap : rowsList) {
                            Long entryId = (Long)rowMap.get("id");
                            entryIdMap.put(entryId, rowMap);
                        }
                        List<Map<String, Object>> newRowsList = new ArrayList<Map<String, Object>>();
                        // An empty result skips the query entirely.
                        if (entryIdMap.size() > 0) {
                            QFilter filter = new QFilter("id", "in", entryIdMap.keySet());
                            DynamicObjectCollection cols = this.getData(filter);
                            // Output order is the query's order: rows with ids 3, 1, 2 whose
                            // sorted query returns 1, 2, 3 come out as 1, 2, 3.
                            for (DynamicObject col : cols) {
                                Long entryId = col.getLong("id");
                                Map<String, Object> dataMap = entryIdMap.get(entryId);
                                if (null != dataMap) {
                                    newRowsList.add(dataMap);
                                }
                            }
                        }
                        // If no queried id matched, the original rows are kept unchanged rather
                        // than replaced by an empty list.
                        if (newRowsList.size() > 0) {
                            dataResult.setRows(newRowsList);
                        }
                    }
                }
                // The whole response is serialized, so rows set on dataResult above are included.
                String result = JacksonUtil.writeValueAsString(response);
                return new SerializerResult("application/json", result);
            } else if (contentType.equals("application/xml")) {
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 
     * @param filter 采购清单id 过滤
     * @return DynamicObjectCollection 数据集
     */
    private DynamicObjectCollection getData(QFilter filter) {
        // Only the id column is read, because the query serves just to order and filter the rows
        // already in the response.
        String orderBy = PdsOrderByUtils.getOrderByString("orderby001");
        DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7", "id", filter.toArray(), orderBy);
        return cols;
    }

}
