/*
 * Checks the new dates on a sourcing project's time-change bill. SrcBidChangeUtil.commonValidate
 * runs first and supplies the change component object. The bill is rejected at once if all four
 * new dates are empty. Otherwise each supplied date is checked against the current server time and
 * against the effective opening time. Failures are appended to one message so every problem is
 * reported together, and the result fails only when that message is non-empty.
 */
package kd.scm.src.common.change;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 变更新报名截止时间、新投标截止时间 新预计开标时间应晚于当前时间
 * 
 *
 */

public class SrcBidDateNewBidStopDateValidateService implements IDataValidateService  {
private static final long serialVersionUID = 8963985215759737908L;
	
	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		// A failed shared check is returned unchanged; on success the result carries the change
		// component object read below.
		ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent,"src_timechg");
		if(!result.isSuccess()){
			return result;
		}
		DynamicObject bidDateObj = result.getChgCompObj();
		// 当前时间，新设置的时间必须晚于此时间
		Date currentTime = TimeServiceHelper.now();
		Date newreplydate = bidDateObj.getDate("newreplydate");
		Date newstopbiddate = bidDateObj.getDate("newstopbiddate");
		Date stopbiddate = bidDateObj.getDate("stopbiddate");
		Date newopendate = bidDateObj.getDate("newopendate");
		Date newplanopendate = bidDateObj.getDate("newplanopendate");
		
		// 创建日期格式化对象
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder message = new StringBuilder();
		// At least one of the four new dates must be given; the stored bid deadline and stored
		// opening time do not count here. This case returns immediately instead of appending, so
		// no other message is built.
		if(null==newreplydate&&null==newstopbiddate&&null==newopendate&&null == newplanopendate){
			result.setSuccess(false);
			result.setMessage(ResManager.loadKDString("报名截止时间/投标截止时间/预计开标时间/预计竞价开始时间 不能都为空。", "SrcBidDateNewBidStopDateValidateService_16", "scm-src-common", new Object[0]));
			return result;
		}
		
		// 新报名截止时间不能早于当前时间
		if(null!=newreplydate && !newreplydate.after(currentTime)){
			message.append(String.format(ResManager.loadKDString("报名截止时间(%1$s)不能早于当前时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_17", "scm-src-common", new Object[0]),
					sdf.format(newreplydate),sdf.format(currentTime)));
		}
		
		// 新投标截止时间不能早于当前时间
		if(null!=newstopbiddate && !newstopbiddate.after(currentTime)){
			message.append(String.format(ResManager.loadKDString("投标截止时间(%1$s)不能早于当前时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_18", "scm-src-common", new Object[0]),
					sdf.format(newstopbiddate),sdf.format(currentTime)));
		}
		// 新预计开标时间不能早于当前时间
		if(null!=newopendate && !newopendate.after(currentTime)){
			message.append(String.format(ResManager.loadKDString("预计开标时间(%1$s)不能早于当前时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_24", "scm-src-common", new Object[0]),
					sdf.format(newopendate),sdf.format(currentTime)));
		}
		// 新预计竞价开始时间不能早于当前时间
		if(null!=newplanopendate && !newplanopendate.after(currentTime)){
			message.append(String.format(
					ResManager.loadKDString("预计竞价开始时间(%1$s)不能早于当前时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_20", "scm-src-common", new Object[0]),
					sdf.format(newplanopendate),sdf.format(currentTime)));
		}
		// A new opening time takes precedence over the stored one. Example: with no newopendate
		// and a stored opendate of 10:00, a new bid deadline of 10:00 fails because before() is
		// strict. If both are null, all ordering checks below are skipped.
		Date opendate = newopendate != null ? newopendate : bidDateObj.getDate("opendate");
		if(opendate != null){
			// 新报名截止时间不能晚于预计开标时间
			if(null!=newreplydate && !newreplydate.before(opendate)){
				message.append(String.format(ResManager.loadKDString("报名截止时间(%1$s)不能晚于预计开标时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_25", "scm-src-common", new Object[0]),
						sdf.format(newreplydate),sdf.format(opendate)));
			}
			// 新投标截止时间不能晚于预计开标时间
			if(null!=newstopbiddate && !newstopbiddate.before(opendate)){
				message.append(String.format(ResManager.loadKDString("投标截止时间(%1$s)不能晚于预计开标时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_26", "scm-src-common", new Object[0]),
						sdf.format(newstopbiddate),sdf.format(opendate)));
			}
			// 老投标截止时间不能晚于预计开标时间
			if(null==newstopbiddate && null!=stopbiddate && !stopbiddate.before(opendate)){
				// The existing bid deadline is checked when no new one replaces it. Moving only the opening time to or
				// before the current deadline is therefore rejected. before() is strict, so equal
				// times also fail.
				message.append(String.format(ResManager.loadKDString("投标截止时间(%1$s)不能晚于预计开标时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_26", "scm-src-common", new Object[0]),
						sdf.format(stopbiddate),sdf.format(opendate)));
			}
			// 预计竞价开始时间不能晚于预计开标时间
			if(null!=newplanopendate && !newplanopendate.before(opendate)){
				message.append(String.format(ResManager.loadKDString("预计竞价开始时间(%1$s)不能晚于预计开标时间(%2$s)，请重新设置。", "SrcBidDateNewBidStopDateValidateService_27", "scm-src-common", new Object[0]),
						sdf.format(newplanopendate),sdf.format(opendate)));
			}
		}
		
		// Only appended messages turn the result into a failure; with none, the successful result
		// from commonValidate is returned as is.
		if(message.length()>0){
			result.setSuccess(false);
			result.setMessage(message.toString());
		}
		return result;
	}

}
