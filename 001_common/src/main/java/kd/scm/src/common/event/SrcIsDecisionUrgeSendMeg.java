/*
 * Builds decision reminder messages: every business key gets a link to the src_decision form with
 * the key as pkId, while recipients come only from the first key, read as a project id.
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
 * 如竞价结果异议 buildBillUrl 构造业务单据链接 获取给定平台单据编号、formId club根据formId找到对应平台的域名以构造链接 提醒谈判小组
 * calculateUserIds 提醒成员用户 提醒谈判小组
 */
public class SrcIsDecisionUrgeSendMeg implements IEventServicePlugin {

	@Override
	public Map<String, String> buildBillUrl(KDBizEvent evt) {
		Map<String, String> urlMaps = new HashMap<>(16);
		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		for (String billId : billIds) {
			StringBuilder  url = new StringBuilder();
			String domainContextUrl = UrlService.getDomainContextUrl();
			url.append(domainContextUrl);
			url.append("?formId=");
			url.append("src_decision");
			url.append("&pkId=");
			// The key is parsed and appended as a long, so a non-numeric key throws
			// NumberFormatException.
			url.append(Long.parseLong(billId));
			urlMaps.put(billId, url.toString());
		}
		return urlMaps;
	}

	public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
		Map<String, List<Long>> userIdMaps = new HashMap<>(16);
		// Only the first key is used, so with several keys the others get links but no recipient
		// entry.
		String billId = ((EntityEvent) evt).getBusinesskeys().get(0);
		QFilter filter = new QFilter("project", QCP.equals, Long.parseLong(billId));
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify",
				"project,bizrole,bidder", filter.toArray());
		Set<Long> userIds = new HashSet<>(16);
		// Keeps members holding role code SYS001, then adds the creator of the project from the
		// first row; with no member rows the list is empty.
		userIds.addAll(Arrays.stream(rows).filter(row -> "SYS001".equals(row.getString("bizrole.number")))
				.map(row -> row.getLong("bidder.id")).collect(Collectors.toList()));
		if (rows.length > 0) {
			userIds.add(rows[0].getLong("project.creator.id"));
		}
		userIdMaps.put(billId, new ArrayList<>(userIds));
		return userIdMaps;
	}
}
