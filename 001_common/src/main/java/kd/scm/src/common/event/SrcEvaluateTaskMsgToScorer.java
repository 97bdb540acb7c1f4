/*
 * Notifies the scoring experts of a sourcing project about its scoring task. Only the first
 * business key, read as the project id, is used: calculateUserIds gathers every scorer listed in
 * the project's evaluation config, and buildBillUrl links to the list page of src_myevaluatetask
 * with that project's scoring task as pkId.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 创建评分任务消息通知任务下的评分专家 ;指定JS
 * @1、查询【评分专家】，获取计算规则规则中所有的计算对象的评分专家
 * @2、根据【评分专家】创建消息通知，业务类型“项目评分“
 */
public class SrcEvaluateTaskMsgToScorer implements IEventServicePlugin {

    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        //项目id
        String billId = ((EntityEvent) evt).getBusinesskeys().get(0);
        //获取当前项目的评分专家
        DynamicObject configObj = BusinessDataServiceHelper.loadSingle(
                "src_evaluateconfig",
                "scorer",
                new QFilter[] {new QFilter("parentid", QCP.equals, String.valueOf(billId))}
        );
        // Each entry row holds a multi-valued scorer field; the referenced user id sits under
        // fbasedataid.id, and the set keeps one id per expert even when listed on several rows.
        DynamicObjectCollection rows = configObj.getDynamicObjectCollection("entryentity");
        Set<Long> userIds = new HashSet<>(16);
        rows.forEach(row->{
            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
            userIds.addAll(scorers.stream().map(scorer->scorer.getLong("fbasedataid.id")).collect(Collectors.toList()));
        });
        userIdMaps.put(billId, new ArrayList<>(userIds));
        return userIdMaps;
    }


    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        //项目id
        String billId = ((EntityEvent) evt).getBusinesskeys().get(0);
        // The task is looked up by its project reference as a long; only its id is loaded.
        DynamicObject evaluateTaskObj = BusinessDataServiceHelper.loadSingle(
                "src_myevaluatetask",
                "id",
                new QFilter[] {new QFilter("project", QCP.equals, Long.parseLong(billId))}
        );
        //评分任务id
        long evaluateTaskId = evaluateTaskObj.getLong("id");
        //消息url
        Map<String, String> urlMaps = new HashMap<>(16);
        StringBuilder  url = new StringBuilder();
        String domainContextUrl = UrlService.getDomainContextUrl();
        url.append(domainContextUrl);
        url.append("?formId=bos_list");
        url.append("&type=list");
        url.append("&billFormId=");
        //列表目标页面
        url.append("src_myevaluatetask");
        url.append("&pkId=");
        url.append(evaluateTaskId);
        // The map holds a single entry, keyed by the same project id as the recipient map.
        urlMaps.put(billId, url.toString());
        return urlMaps;
    }

}
