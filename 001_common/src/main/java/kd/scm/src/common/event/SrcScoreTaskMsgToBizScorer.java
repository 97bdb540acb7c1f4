/*
 * Picks the business scorers of bid-open configurations and builds list links to the member
 * clarify form. calculateUserIds loads each configuration by business key and skips those with
 * business scoring turned off. From the rest it gathers the scorers of entries whose status is not
 * A and whose index base type is 2. buildBillUrl takes a basetype from the event operation and
 * gives each business key its own link, with the key as pkId.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 业务打分任务发送信息
 */
public class SrcScoreTaskMsgToBizScorer implements IEventServicePlugin {
    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent event) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        // 业务主键
        List<String> billIds = ((EntityEvent) event).getBusinesskeys();
        // Keys are parsed as longs, so a non-numeric key throws here. A key with no stored
        // configuration produces no entry in the result.
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(
                billIds.stream().map(Long::parseLong).toArray(),
                BusinessDataServiceHelper.newDynamicObject("src_bidopen_config").getDynamicObjectType());
        for (DynamicObject configObj : configObjs) {
            // 业务评分
            if(!configObj.getBoolean("isbizscore")) {
                // A loaded config with isbizscore off is skipped; no entry is built for it.
                continue;
            }
            DynamicObjectCollection rows = configObj.getDynamicObjectCollection("entryentity");
            Set<Long> userIds = new HashSet<>(16);
            // Only entries not in status A with index base type 2 count. The scorer field holds
            // several values, so one row may add many users, and the set keeps a user who scores
            // several entries only once.
            rows.stream().filter(row -> !Objects.equals(row.getString("entrystatus"), "A"))
                    .filter(row -> Objects.equals(row.getString("indextype.basetype"), "2"))
                    .forEach(row -> {
                        DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
                        userIds.addAll(scorers.stream().map(scorer -> scorer.getLong("fbasedataid.id")).collect(Collectors.toList()));
                    });
            // Results are keyed by the configuration's primary key as a string. For example, keys
            // 100 and 101, where only 100 is loaded with business scoring on, yield only "100".
            userIdMaps.put(configObj.getPkValue().toString(), new ArrayList<>(userIds));
        }

        return userIdMaps;
    }

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent event) {
        String op = ((EntityEvent) event).getOperation();
        String baseType;
        // The two aptitude audit operations map to basetype 4 and 7. Any other operation sends an
        // empty basetype.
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
        Map<String, String> urlMaps = new HashMap<>(16);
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
            // 主键
            url.append("&pkId=");
            // Parsing and appending the key writes it in plain long form. A non-numeric key throws
            // here.
            url.append(Long.parseLong(billId));
            urlMaps.put(billId, url.toString());
        });
        return urlMaps;
    }


}
