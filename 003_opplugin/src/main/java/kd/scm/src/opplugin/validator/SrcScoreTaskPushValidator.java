/*
 * Guards the push of score tasks for a bill. Its bid evaluation configuration must exist, each
 * configuration row must name a scheme, and the configuration component must then pass the shared
 * submit validation. Each check stops at its first failure with its own message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcScoreTaskPushValidator implements ISrcValidator{
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();

        // Configuration rows are found by matching the bill's primary key in the billid field.
        QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));

        String cfgEntityName = "src_bidopen_config";
        String cfgEntityNameF7 = "src_bidopenconfig";
        // The query reads only the scheme id from src_bidopenconfig, while the full component data
        // is loaded below under src_bidopen_config.
        DynamicObjectCollection rows = QueryServiceHelper.query(cfgEntityNameF7, "scheme.id", qFilter.toArray());
        if (rows.size() == 0) {
            context.setMessage(ResManager.loadKDString("评标设置不能为空。", "SrcScoreTaskPushValidator_0", "scm-src-opplugin"));
            context.setSucced(false);
            return;
        }
        // A scheme id of 0 means the row has no scheme selected.
        if (rows.stream().anyMatch(e -> e.getLong("scheme.id") == 0)) {
            context.setMessage(ResManager.loadKDString("评标方案不能为空。" , "SrcScoreTaskPushValidator_1", "scm-src-opplugin"));
            context.setSucced(false);
            return;
        }

        DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), billObj.getDataEntityType().getName(),
                cfgEntityName);

        // The loaded configuration is checked against the submit rules of src_bidopen_config. A
        // null or empty result is taken as a pass, and any other text is shown as the failure
        // message.
        String message = SrcCommonValidatorHelper.validate(cfgObj, cfgEntityName, "submit", context.getView());

        if (null != message && message.length() > 0) {

            context.setMessage(message);
            context.setSucced(false);
            return;
        }
    }
}
