/*
 * Notifies supplier users about a supplier encryption record and links them to the encryption
 * detail list. For each loaded record, it collects the users named on the record and resolves the
 * supplier to a business partner. It fetches that partner's enabled admin users, then passes both
 * sets to PdsCommonUtils.getSupUser. The link has no record id, so every key gets the same list
 * link.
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
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcSupEncryptSendMsg implements IEventServicePlugin {
    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent event) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        // 业务主键
        List<String> billIds = ((EntityEvent) event).getBusinesskeys();
        // Keys are parsed as longs and loaded as records of the event's entity. A key with no
        // stored record gets no entry.
        DynamicObject[] objs = BusinessDataServiceHelper.load(billIds.stream().map(Long::parseLong).toArray(Long[]::new),
                BusinessDataServiceHelper.newDynamicObject(((EntityEvent) event).getEntityNumber()).getDynamicObjectType());
        for (DynamicObject obj : objs) {
            Set<Long> userIds = new HashSet<>(16);
            Set<Long> bizPartnerIds = new HashSet<>(16);
            Set<Long> specialSupUserIds = new HashSet<>(16);
            DynamicObjectCollection supplierUsers = obj.getDynamicObjectCollection("supplieruser");
            // supplieruser holds several values, and each value's base data id is taken as a user
            // id.
            specialSupUserIds.addAll(supplierUsers.stream().map(user -> user.getLong("fbasedataid.id")).collect(Collectors.toSet()));
            // Only the single supplier of this record is resolved, so the partner set holds one id
            // per record.
            bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(obj.getLong("supplier.id")));
            userIds.addAll(BizPartnerUtil.getEnableAdminSupUserIdsByBizPartner(bizPartnerIds));
            // Both sets are handed over together. The list stored next is read from userIds after
            // this call.
            PdsCommonUtils.getSupUser(specialSupUserIds, userIds);
            userIdMaps.put(obj.getPkValue().toString(), new ArrayList<>(userIds));
            // Logs only the count of users for each record, not their ids.
            BizLog.log("supplier user ids: " + userIds.size());
        }

        return userIdMaps;
    }

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent event) {
        Map<String, String> urlMaps = new HashMap<>(16);
        // 业务主键
        List<String> billIds = ((EntityEvent) event).getBusinesskeys();
        // The link is built once outside the loop and has no pkId. So every key maps to the same
        // list link.
        StringBuilder url = new StringBuilder();
        String domainContextUrl = UrlService.getDomainContextUrl();
        // 域名拼接
        url.append(domainContextUrl);
        // 表单标识
        url.append("?formId=bos_list");
        url.append("&type=list");
        url.append("&billFormId=");
        url.append("tnd_supencryptdetail");
        billIds.forEach(billId -> {
            String s = urlMaps.put(billId, url.toString());
        });
        return urlMaps;
    }

}
