/*
 * Requires a saved bill with at least one entry and no duplicate entries across package, indextype
 * and scheme. The duplicate test is delegated to PdsCommonUtils.isRepeatForEntry, whose result map
 * supplies a "succed" flag and a "message". Each failure sets its message and returns.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 资审信息设置--校验是否重复
 */
public class SrcAptitudeConfigRepeatValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        DynamicObject billObj = srcValidatorData.getBillObj();
        // A null bill object is reported as an unsaved bill.
        if (null == billObj) {
            srcValidatorData.setSucced(false);
            srcValidatorData.setMessage(ResManager.loadKDString("请先保存单据。", "SrcAptitudeConfigRepeatValidator_2", "scm-src-opplugin"));
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // A null or empty entry collection goes to the else branch and fails.
        if (null != rows && rows.size() != 0) {
            Map<String, Object> resultMap = PdsCommonUtils.isRepeatForEntry(rows, "package", "indextype", "scheme");
            // The "succed" value is cast to Boolean and unboxed. When it is false, the map's
            // message is passed through unchanged.
            if (!(Boolean)resultMap.get("succed")) {
                srcValidatorData.setSucced(false);
                srcValidatorData.setMessage(resultMap.get("message").toString());
                return;
            }
        } else {
            srcValidatorData.setSucced(false);
            srcValidatorData.setMessage(ResManager.loadKDString("分录信息不能为空", "SrcAptitudeConfigRepeatValidator_1", "scm-src-opplugin"));
            return;
        }

    }

}
