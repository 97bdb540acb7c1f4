// Stand-in for the platform's code rules: an entity has a rule when a bos_coderule with that bizobject
// is stored; a number is the rule's prefix and its next serial (four digits), the serial is kept.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject obj, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id", new QFilter("bizobject", "=", entityName).toArray());
        return rule == null ? null : new CodeRuleInfo(rule);
    }

    public static String getNumber(String entityName, DynamicObject obj, String orgId) {
        CodeRuleInfo info = getCodeRule(entityName, obj, orgId);
        if (info == null) {
            return null;
        }
        DynamicObject rule = info.getRule();
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + String.format("%04d", serial);
    }
}
