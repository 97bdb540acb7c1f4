/*
 * Builds a link from the server's domain context URL plus formId and pkId query parameters
 * identifying the warned record, and sets it as the warning message's desktop and mobile content
 * URL.
 */
package kd.scm.src.common.warn;

import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.url.UrlService;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.warn.IPdsEarlyWarnHandler;
import kd.scm.pds.common.warn.PdsEarlyWarnContext;

public class SrcEarlyWarnMessageURLHandler implements IPdsEarlyWarnHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEarlyWarnContext context) {
		// Without a record there is nothing to link, so the context's message info is left
		// untouched.
		if (context.getDynamicObject() == null) {
			return;
		}
		EarlyWarnMessageInfo messageInfo = new EarlyWarnMessageInfo();
		long pkId = SrmCommonUtil.getPkValue(context.getDynamicObject());
		String url = UrlService.getDomainContextUrl();
		StringBuilder str = new StringBuilder();
		str.append(url);
		str.append("?formId=");
		// The record's entity type name serves as the form id.
		str.append(context.getDynamicObject().getDataEntityType().getName());
		str.append("&pkId=");
		str.append(pkId);
		messageInfo.setContentUrl(str.toString());
		messageInfo.setMobContentUrl(str.toString());
		context.setMessageInfo(messageInfo);
	}

}
