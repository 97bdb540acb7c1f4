/*
 * Finds the scorers to notify for a scoring task and builds list links to the member clarify form.
 * The event operation decides which configuration entity to load: one of two aptitude
 * configurations, or the bid-open configuration otherwise. For each loaded configuration, the
 * distinct scorers of entries not in status A are collected. For bid-open configurations, entries
 * with index base type 2 are also dropped when business scoring is off. buildBillUrl maps the same
 * operations to a basetype and links each key by its own id.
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

public class SrcScoreTaskSendMsg implements IEventServicePlugin {

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent event) {
        String entityName;
        String op = ((EntityEvent) event).getOperation();
        // aptitudeauditsendmsg loads src_aptitudeconfig and aptitudeaudit2sendmsg loads
        // src_aptitudeconfig2. Any other operation falls back to src_bidopen_config.
        switch (op) {
            case "aptitudeauditsendmsg":
                entityName = "src_aptitudeconfig";
                break;
            case "aptitudeaudit2sendmsg":
                entityName = "src_aptitudeconfig2";
                break;
            default:
                entityName = "src_bidopen_config";
        }
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        // 业务主键
        List<String> billIds = ((EntityEvent) event).getBusinesskeys();
        // The keys are loaded as long ids of the chosen entity. Keys with no stored record are
        // absent from the result map.
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(
                billIds.stream().map(Long::parseLong).toArray(),
                BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType());
        for (DynamicObject configObj : configObjs) {
            DynamicObjectCollection rows = configObj.getDynamicObjectCollection("entryentity");
            Set<Long> userIds = new HashSet<>(16);
            // Only bid-open configurations carry the business scoring flag, so the base-type check
            // applies to this branch alone.
            if (entityName.equals("src_bidopen_config")) {
                //未启用业务评分时，过滤业务评分指标的评委
                boolean isBizScore = configObj.getBoolean("isbizscore");
                // With business scoring on, every row not in status A counts. With it off, rows of
                // base type 2 are dropped too. For example, rows of base types 1, 2 and 3 give the
                // scorers of all three when the flag is on, but only of 1 and 3 when it is off.
                rows.stream()
                        .filter(row -> isBizScore ? !Objects.equals(row.getString("entrystatus"), "A") :
                                !Objects.equals(row.getString("entrystatus"), "A") && !Objects.equals(row.getString("indextype.basetype"), "2"))
                        .forEach(row -> {
                            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
                            userIds.addAll(scorers.stream().map(scorer -> scorer.getLong("fbasedataid.id")).collect(Collectors.toList()));
                        });
            } else {
                // Aptitude configurations skip only rows in status A, whatever their base type.
                rows.stream().filter(row -> !Objects.equals(row.getString("entrystatus"), "A"))
                        .forEach(row -> {
                            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
                            userIds.addAll(scorers.stream().map(scorer -> scorer.getLong("fbasedataid.id")).collect(Collectors.toList()));
                        });
            }

            // Scorers are taken from the set, so each user appears once per configuration.
            userIdMaps.put(configObj.getPkValue().toString(), new ArrayList<>(userIds));
        }

        return userIdMaps;
    }

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent event) {
        String op = ((EntityEvent) event).getOperation();
        String baseType;
        // These are the same operation names as in the entity choice above. The aptitude
        // operations give basetype 4 or 7; any other operation gives an empty one.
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
        // Each key gets a separate link whose pkId is the key parsed as a long.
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
            url.append(Long.parseLong(billId));
            urlMaps.put(billId, url.toString());
        });
        return urlMaps;
    }


}
