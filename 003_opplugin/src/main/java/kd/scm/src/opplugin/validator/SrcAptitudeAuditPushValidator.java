/*
 * Checks a qualification-review bill before it is pushed. A bill whose entity is neither
 * src_aptitudeaudit nor src_aptitudeaudit2 is first replaced by the record named in its pentitykey
 * field. The checks run in order: supplier source, review type, presence of config rows, schemes
 * for online review, then the generic submit validation on the config component. Each failure
 * returns at once, so only the first problem is reported.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcAptitudeAuditPushValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        if (!"src_aptitudeaudit".equals(billObj.getDataEntityType().getName())
                && !"src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())) {
            // Loads the parent bill under the same primary key, using the entity name stored in
            // pentitykey. All later reads use this reloaded object.
            billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(),
                    billObj.getString("pentitykey"));
        }

        if (StringUtils.isBlank(billObj.get("suppliertype"))) {
            context.setMessage(ResManager.loadKDString("资审供应商来源不能为空。",
                    "SrcAptitudeAuditPushValidator_0", "scm-src-opplugin"));
            context.setSucced(false);
            return;
        }

        // A null aptitudetype becomes "" and then fails the blank check.
        String aptitudetype = PdsCommonUtils.object2String(billObj.get("aptitudetype"), "");
        if (StringUtils.isBlank(aptitudetype)) {
            context.setMessage(ResManager.loadKDString("资审方式不能为空。",
                    "SrcAptitudeAuditPushValidator_1", "scm-src-opplugin"));
            context.setSucced(false);
            return;
        }

        DynamicObjectCollection rows = null;
        QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        // src_aptitudeaudit2 uses its own pair of config entities. Every other entity name uses
        // the defaults.
        String cfgEntityName = "src_aptitudeconfig";
        String cfgEntityNameF7 = "src_aptitudeconfigf7";
        if (billObj.getDataEntityType().getName().equals("src_aptitudeaudit2")) {
            cfgEntityName = "src_aptitudeconfig2";
            cfgEntityNameF7 = "src_aptitudeconfig2f7";
        }

        // Only scheme.id is read. The rows serve both the emptiness check and the scheme check.
        rows = QueryServiceHelper.query(cfgEntityNameF7, "scheme.id", qFilter.toArray());

        if (rows.size() == 0) {
            context.setMessage(ResManager.loadKDString("资审设置不能为空。",
                    "SrcAptitudeAuditPushValidator_2", "scm-src-opplugin"));
            context.setSucced(false);
            return;
        }

        // The scheme check applies only when aptitudetype is "1". For example, one row with
        // scheme.id 0 fails it, while any other type skips it.
        if (aptitudetype.equals("1")
                && rows.stream().anyMatch(e -> e.getLong("scheme.id") == 0)) {
            context.setMessage(ResManager.loadKDString("线上资审，资审方案不能为空。",
                    "SrcAptitudeAuditPushValidator_3", "scm-src-opplugin"));
            context.setSucced(false);
            return;
        }

        // Fetches the config component data for this bill through TemplateUtil.
        // SrcCommonValidatorHelper then runs the "submit" rules of cfgEntityName against it with
        // the current view.
        DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), billObj.getDataEntityType().getName(), cfgEntityName);
        String message = SrcCommonValidatorHelper.validate(cfgObj, cfgEntityName, "submit",
                context.getView());
        // A null or empty message means the submit rules passed.
        if (null != message && message.length() > 0) {
            context.setMessage(message);
            context.setSucced(false);
        }

    }

}
