/*
 * Validates a bill that returns suppliers to re-tender or re-quote, stopping at the first failed
 * check and setting its message. The checks run in order: the shared change-bill validation, a new
 * bid deadline that exists and is after the server's current time, and at least one of the tender
 * or quote options. The last checks need a non-empty supplier list whose first row has a tender
 * id, and no tender id repeated across rows.
 */
package kd.scm.src.common.change;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcRetenderCommonValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        //参数校验
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_retender");
        if (!result.isSuccess()) {
            return result;
        }

        // The change component is taken from the shared validation result instead of being loaded
        // again.
        final DynamicObject compObj = result.getChgCompObj();

        //当前时间
        final Date currentTime = TimeServiceHelper.now();

        //投标截止时间校验
        Date newstopbiddate = compObj.getDate("newstopbiddate");
        if (null == newstopbiddate) {
            result.setSuccess(false);
            String message = ResManager.loadKDString("投标截止时间不能为空。", "SrcRetenderCommonValidator_0", "scm-src-common");
            result.setMessage(message);
            return result;
        }

        // A deadline equal to the current time also fails, since after() is strict. For example, a
        // deadline of 10:00:00 checked at 10:00:00 is rejected.
        if (!newstopbiddate.after(currentTime)) {
            result.setSuccess(false);
            String message;
            // Both dates go through the single shared formatter. SimpleDateFormat keeps internal
            // state, so the block is synchronized on it.
            synchronized (sdf) {
                message = String.format(ResManager.loadKDString("投标截止时间(%1$s)不能早于当前时间(%2$s)",
                        "SrcRetenderCommonValidator_1", "scm-src-common"), sdf.format(newstopbiddate), sdf.format(currentTime));
            }
            result.setMessage(message);
            return result;
        }

        //是否重新提供标书/报价校验
        if (!compObj.getBoolean("istender")
                && !compObj.getBoolean("isquote")) {
            result.setSuccess(false);
            String message = ResManager.loadKDString("允许供应商修改标书/允许供应商修改报价，至少需要勾选一个。",
                    "SrcRetenderCommonValidator_4", "scm-src-common");
            result.setMessage(message);
            return result;
        }

        //勾选供应商的判断
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        // Only the first row's tender id is checked for null here.
        if (rows.size() == 0 || null == rows.get(0).get("tenderid")) {
            result.setSuccess(false);
            String message = ResManager.loadKDString("退回重新报价的供应商分录不能为空。",
                    "SrcRetenderCommonValidator_3", "scm-src-common");
            result.setMessage(message);
            return result;
        }

        //判断供应商分录数据是否重复
        Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "tenderid", null, null);
        if (!(Boolean) resultMap.get("succed")) {
            result.setSuccess(false);
            result.setMessage(resultMap.get("message").toString());
            return result;
        }

        return result;
    }

    /**
     * Formatter shared by all instances for the deadline message, used only inside the
     * synchronized block.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
