/*
 * Sends node urge messages for sourcing projects. buildBillUrl links each project to the form of
 * its current node's business object. calculateUserIds loads the event's record and returns the
 * first user reported for its node. It reads only the first business key.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.pds.common.nodehandler.PdsNodeUserUtils;

public class srcNodeUserUrgeSendMsg implements IEventServicePlugin {

	@Override
	public Map<String, String> buildBillUrl(KDBizEvent event) {
		Map<String, String> urlMaps = new HashMap<>(16);
		// 业务主键
		List<String> billIds = ((EntityEvent) event).getBusinesskeys();
		for (String billId : billIds) {
			StringBuilder url = new StringBuilder();
			String domainContextUrl = UrlService.getDomainContextUrl();
			// 域名拼接
			url.append(domainContextUrl);
			// 表单标识
			url.append("?formId=");
			// Loads the project once for each key to read its current node's business object
			// number. That number becomes the formId, so each link opens the form of the project's
			// current node.
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId), "src_project");
			url.append(projectObj.getString("currentnode.bizobject.number"));
			// 主键
			url.append("&pkId=");
			url.append(Long.parseLong(billId));
			urlMaps.put(billId, url.toString());
		}
		return urlMaps;
	}

	@Override
	public Map<String, List<Long>> calculateUserIds(KDBizEvent event) {
		Map<String, List<Long>> userIdMaps = new HashMap<>(16);
		// 业务主键
		String billId = (String) ((EntityEvent) event).getBusinesskeys().get(0);
		DynamicObject billObj = null;
		// Without event variables, the record is loaded as the event's own entity. Otherwise the
		// entity number is the fourth piece of the variables string split on double quotes.
		if (null == event.getVariables()) {
			billObj = BusinessDataServiceHelper.loadSingle(billId, ((EntityEvent) event).getEntityNumber());
		} else {
			billObj = BusinessDataServiceHelper.loadSingle(billId, event.getVariables().split("\"")[3]);
		}
		Set<Long> userIds = new HashSet<>(16);
		List<DynamicObject> nodeUserList = PdsNodeUserUtils.getNodeUserList(billObj);
		// When the helper returns a list, only its first node user is notified. A null list leaves
		// the recipient list empty.
		if (null != nodeUserList) {
			DynamicObject nodeUser = nodeUserList.get(0);
			userIds.add(nodeUser.getLong("id"));
		}
		// The single key is always put in the map, even when its user list is empty.
		userIdMaps.put(billId, new ArrayList<>(userIds));
		return userIdMaps;
	}

}
