/*
 * Builds one link, to the list page of src_memberclarify, and maps every business key of the event
 * to it.
 */
package kd.scm.src.common.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 给存在加密解密邀请解密供应商发消息能直接跳转到解密页面
 */
public class SrcEncryptSendMsg implements IEventServicePlugin {

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {

        List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
        //消息url
        Map<String, String> urlMaps = new HashMap<>(16);
        StringBuilder  url = new StringBuilder();
        String domainContextUrl = UrlService.getDomainContextUrl();
        url.append(domainContextUrl);
        url.append("?formId=bos_list");
        url.append("&type=list");
        url.append("&billFormId=");
        //列表目标页面
        url.append("src_memberclarify");
        //项目id
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billIds.get(0)),
            ((EntityEvent) evt).getEntityNumber());
        long projectId = obj.getLong("project.id");
        // A bill without a positive project id gets a link with no pkId parameter.
        if (projectId > 0) {
            url.append("&pkId=");
            url.append(projectId);
        }
        billIds.forEach(billId -> urlMaps.put(billId, url.toString()));
        return urlMaps;
    }
}
