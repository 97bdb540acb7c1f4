/*
 * Builds message links and recipient lists for scoring-sheet events, grouped by project. Both
 * methods query the event's entity for the business keys and group the rows by project. Each
 * project's result is stored under the id of the first row in its group. Every other key then gets
 * a null link or an empty recipient list, so the returned map covers all keys. Each link opens the
 * scoring assist form for the project, with a basetype taken from that first row's index type.
 */
package kd.scm.src.common.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * 评分情况分析
 */
public class SrcScoreAnalyseSendMeg implements IEventServicePlugin {
    @Override
    public Map<String, String> buildBillUrl(KDBizEvent event) {
        Map<String, String> urlMaps = new HashMap<>(16);
        // 业务主键
        List<String> billIds = ((EntityEvent) event).getBusinesskeys();
        //所有打分表数据
        DynamicObjectCollection objs = QueryServiceHelper.query(((EntityEvent) event).getEntityNumber(),
                "id,project,billid.indextype.number indextype",
                new QFilter[]{new QFilter("id", "in", billIds.stream().map(Long::parseLong).collect(Collectors.toList()))});
        // Grouping by project gives one result per project, keyed by the first row in query order.
        // For example, sheets 11 and 12 of project 7 produce an entry only under "11".
        Map<Long, List<DynamicObject>> projectMap = objs.stream().collect(Collectors.groupingBy(d -> d.getLong("project")));
        Set<Long> projectSet = new HashSet<>(16);
        for (Map.Entry<Long, List<DynamicObject>> e : projectMap.entrySet()) {
            if (projectSet.add(e.getKey())) {
                // The link carries the project id as pkId, not the sheet id. Its basetype comes
                // from the first row's index type number.
                urlMaps.put(String.valueOf(e.getValue().get(0).getLong("id")), getUrl(e.getKey(), e.getValue().get(0).getString("indextype")));
            }
        }
        // Keys that matched no row, or were not the first sheet of their project, are added with
        // null. This way the caller receives an entry for every business key.
        for (String billId : billIds) {
            if (Objects.isNull(urlMaps.get(billId))) {
                urlMaps.put(billId, null);
            }
        }
        return urlMaps;
    }


    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent event) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        // 业务主键
        List<String> billIds = ((EntityEvent) event).getBusinesskeys();
        DynamicObjectCollection objs = QueryServiceHelper.query(((EntityEvent) event).getEntityNumber(),
                "id,project,scorer",
                new QFilter[]{new QFilter("id", "in", billIds.stream().map(Long::parseLong).collect(Collectors.toList()))});
        //按项目分组
        Map<Long, List<DynamicObject>> projectMap = objs.stream().collect(Collectors.groupingBy(d -> d.getLong("project")));
        Set<Long> projectSet = new HashSet<>(16);
        for (Map.Entry<Long, List<DynamicObject>> e : projectMap.entrySet()) {
            if (projectSet.add(e.getKey())) {
                // Recipients are the distinct scorers across all sheets of the project. They are
                // stored only under the first sheet's id.
                userIdMaps.put(String.valueOf(e.getValue().get(0).getLong("id")),
                        e.getValue().stream().map(d -> d.getLong("scorer")).distinct().collect(Collectors.toList()));
            }
        }
        // Keys left without recipients get an immutable empty list instead of being left out.
        for (String billId : billIds) {
            if (Objects.isNull(userIdMaps.get(billId))) {
                userIdMaps.put(billId, Collections.emptyList());
            }
        }
        return userIdMaps;
    }

    /**
     * Appends the domain, the form id, the project pkId and a basetype. Index type SYS004 maps to
     * 4 and SYS007 maps to 7; any other number leaves basetype empty. For example, project 7 with
     * SYS007 ends in "&pkId=7&basetype=7".
     */
    protected String getUrl(long pkId, String indexType) {
        StringBuilder url = new StringBuilder();
        String domainContextUrl = UrlService.getDomainContextUrl();
        // 域名拼接
        url.append(domainContextUrl);
        // 表单标识
        url.append("?formId=");
        url.append("src_scoreassist");
        // 主键
        url.append("&pkId=");
        url.append(pkId);
        String baseType = "";
        switch (indexType) {
            case "SYS004":
                baseType = "4";
                break;
            case "SYS007":
                baseType = "7";
                break;
            default:
        }
        //打分指标类型
        url.append("&basetype=");
        url.append(baseType);
        return url.toString();
    }


}
