/*
 * Message plugin for all-scored events on sourcing projects, where each business key is a project
 * id. buildBillUrl links to the form of the project's current node, and calculateUserIds picks
 * project members whose role code is listed for the event's operation, plus the project creator.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 获取所有已评分，发送消息给管理员和前3评审组长、评标专家、资审专家
 */
public class SrcAllScoredSendMsg implements IEventServicePlugin {

	@Override
	public Map<String, String> buildBillUrl(KDBizEvent evt) {
		Map<String, String> urlMaps = new HashMap<>(16);

		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		for (String billId : billIds) {
			StringBuilder url = new StringBuilder();
			String domainContextUrl = UrlService.getDomainContextUrl();
			url.append(domainContextUrl);
			url.append("?formId=");
			// The whole project is loaded per key only to read the form number of its current
			// node's business object, which becomes formId.
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId), "src_project");
			url.append(projectObj.getString("currentnode.bizobject.number"));
			url.append("&pkId=");
			url.append(Long.parseLong(billId));
			urlMaps.put(billId, url.toString());
		}
		return urlMaps;
	}


	@Override
	public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
		Map<String, List<Long>> userIdMaps = new HashMap<>(16);
		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		String operation = ((EntityEvent) evt).getOperation();
		for (String billId : billIds) {
			QFilter filter = new QFilter("project", QCP.equals,Long.parseLong(billId));
			DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify",
					"project,bizrole,bidder", filter.toArray());
			Set<Long> userIds = new HashSet<>(16);
			// The role list is chosen by the operation name; members whose role code is not in it
			// are dropped, and the set keeps one entry for a user holding several listed roles.
			userIds.addAll(Arrays.stream(rows).filter(row-> sendRoleList(operation).contains(row.getString("bizrole.number")))
					.map(row -> row.getLong("bidder.id")).collect(Collectors.toList()));
			// Every row was filtered on this project, so the first row's project creator stands
			// for all; with no member rows the bill maps to an empty list.
			if (rows.length > 0) {
				userIds.add(rows[0].getLong("project.creator.id"));
			}
			userIdMaps.put(billId, new ArrayList<>(userIds));
		}
		return userIdMaps;
	}

	private List<String> sendRoleList(String operation) {
		List<String> roleList = new ArrayList<>(16);
		// An operation matching no case leaves the list empty, so only the project creator is
		// notified. Example: "aptallscored" yields the two codes SYS001 and SYS019.
		switch (operation) {
			case "tecallscored":
				//管理员、前3评审组长、评标专家
				roleList = Arrays.asList("SYS001", "SYS017", "SYS012");
				break;
			case "bizallscored":
				//管理员、前3评审组长、资审/商务专家
				roleList = Arrays.asList("SYS001", "SYS017", "SYS013");
				break;
			case "aptallscored":
				//管理员、前3回复专家
				roleList = Arrays.asList("SYS001", "SYS019");
				break;
			case "apt2allscored":
				//管理员、澄清专家
				roleList = Arrays.asList("SYS001", "SYS020");
				break;
		}
		return roleList;
	}

}
