/*
 * Base event-service plugin that turns each bill of an entity event into a message link and a set
 * of supplier recipients. Both buildBillUrl and calculateUserIds load the event's bills through
 * getObjs and key their results by each bill's primary key as a string. Subclasses steer the
 * output by overriding getEntityId and getPkId for the link, and getSpecialSupUserIds to supply
 * the business partners and special handlers whose users get the message.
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
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 抽象基类，只为了复用代码
 */
public abstract class SrcAbstractCommonSendMessage implements IEventServicePlugin {

	/**
	 * 构造业务单据链接 获取给定平台单据编号、formId club根据formId找到对应平台的域名以构造链接
	 * 
	 * @param evt 表单实体事件模型
	 * @return key[billid] value[billUrl]
	 */
	@Override
	public Map<String, String> buildBillUrl(KDBizEvent evt) {

		Map<String, String> urlMaps = new HashMap<>(16);
		DynamicObject[] objs = getObjs(evt);
		for (DynamicObject obj : objs) {
			// Keyed by the same string form of the primary key that calculateUserIds uses, so
			// links and recipients line up per bill.
			urlMaps.put(obj.getPkValue().toString(), getUrl(obj));
		}
		return urlMaps;
	}

	protected String getUrl(DynamicObject obj) {

		StringBuilder url = new StringBuilder();
		// Link shape: domain context URL, then ?formId=<getEntityId()>&pkId=<getPkId(obj)>; with
		// the default entity and a bill of id 42 it ends in ?formId=tnd_project&pkId=42.
		String domainContextUrl = UrlService.getDomainContextUrl();
		url.append(domainContextUrl);
		url.append("?formId=");
		url.append(getEntityId());
		url.append("&pkId=");
		url.append(getPkId(obj));
		return url.toString();

	}

	protected String getEntityId() {
		return "tnd_project";
	}

	protected long getPkId(DynamicObject obj) {
		return PdsCommonUtils.object2Long(obj.getPkValue());
	}

	protected DynamicObject[] getObjs(KDBizEvent evt) {

		// The event is cast to EntityEvent; each business key must parse as a long or
		// Long.parseLong throws.
		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		// The new object is built only to obtain the entity's type, which load needs to read the
		// bills by id.
		DynamicObject noticeObj = BusinessDataServiceHelper.newDynamicObject(((EntityEvent) evt).getEntityNumber());
		return BusinessDataServiceHelper
				.load(billIds.stream().map(Long::parseLong).toArray(), noticeObj.getDynamicObjectType());
	}

	/**
	 * Hook for subclasses to fill bizPartnerIds and specialSupUserIds for one bill; the default
	 * adds nothing, so both sets stay empty.
	 */
	protected void getSpecialSupUserIds(DynamicObject obj, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {

	}

	/**
	 * 计算供应商用户id 业务伙伴下所有人员
	 *
	 * @param evt 表单实体事件模型
	 * @return key[billId] value[userIds]
	 */
	public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {

		Map<String, List<Long>> userIdMaps = new HashMap<>(16);
		DynamicObject[] objs = getObjs(evt);
		for (DynamicObject obj : objs) {
			Set<Long> userIds = new HashSet<>(16);
			Set<Long> bizPartnerIds = new HashSet<>(16);
			Set<Long> specialSupUserIds = new HashSet<>(16);
			getSpecialSupUserIds(obj, bizPartnerIds, specialSupUserIds);
			userIds.addAll(BizPartnerUtil.getEnableAdminSupUserIdsByBizPartner(bizPartnerIds));
			// 根据特殊业务处理人处理
			PdsCommonUtils.getSupUser(specialSupUserIds, userIds);
			// The set removes duplicate users before they are copied into the list stored for this
			// bill.
			userIdMaps.put(obj.getPkValue().toString(), new ArrayList<>(userIds));
			BizLog.log("supplier user ids: " + userIds.size());
		}
		return userIdMaps;
	}
}
