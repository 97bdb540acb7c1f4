/*
 * Builds urge-message links to the member clarify list for a scoring task. The basetype comes from
 * the event operation. The pkId is a project id read from the event's JSON source, not from the
 * business keys.
 */
package kd.scm.src.common.event;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.url.UrlService;

/**
 * 打分任务发送催办信息
 */
public class SrcScoreTaskSendUrgeMsg implements IEventServicePlugin {

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent event) {
        String op = ((EntityEvent) event).getOperation();
        String baseType;
        switch (op) {
            case "aptitudeauditsendmsg":
                baseType = "4";
                break;
            case "aptitudeaudit2sendmsg":
                baseType = "7";
                break;
            default:
                baseType = "";
        }
        // 业务主键
        List<String> billIds = ((EntityEvent) event).getBusinesskeys();
        Long projectId = null;
        JSONArray sourceArray;
        String source = event.getSource();
        // The source is parsed as a JSON array. The project id is read from the "project" object's
        // id in the first element.
        sourceArray = JSONArray.parseArray(source);
        if (Objects.nonNull(sourceArray)) {
            projectId = sourceArray.getJSONObject(0).getJSONObject("project").getLong("id");
        }
        // With no readable project id, the method returns null instead of a map, so no link is
        // built for any key.
        if (null == projectId) {
            return null;
        }
        Map<String, String> urlMaps = new HashMap<>(16);
        Long finalProjectId = projectId;
        // Every key maps to the same link, because it carries the project id instead of the key.
        billIds.forEach(billId -> {
            StringBuilder url = new StringBuilder();
            String domainContextUrl = UrlService.getDomainContextUrl();
            // 域名拼接
            url.append(domainContextUrl);
            // 表单标识
            url.append("?formId=bos_list");
            url.append("&type=list");
            url.append("&billFormId=");
            url.append("src_memberclarify");
            // 评分类型
            url.append("&basetype=");
            url.append(baseType);
            // 项目主键
            url.append("&pkId=");
            url.append(finalProjectId);
            urlMaps.put(billId, url.toString());
        });
        return urlMaps;
    }


}
