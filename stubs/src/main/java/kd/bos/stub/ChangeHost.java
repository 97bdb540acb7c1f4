// Stand-in for the sibling library's change framework: builds the event a change service gets from a
// stored change bill and calls the service as the framework does (validate services before the change
// is submitted, handle services when it is audited, extension handlers with a parameter map).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;

public final class ChangeHost {

    private ChangeHost() {
    }

    /**
     * The parameters of a change: the stored data of each component of the change bill's template under
     * its entity key, "opkey", then the given ones (a text of digits is a number, digits joined by commas
     * a list of numbers).
     */
    public static Map<String, Object> params(DynamicObject changeBill, String opKey, Map<String, String> given) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String compKey : TemplateUtil.getAllCompKeyListByTplEntry(changeBill)) {
            DynamicObject compObj = TemplateUtil.getCompData(changeBill, compKey);
            if (compObj != null) {
                params.put(compKey, compObj);
            }
        }
        if (opKey != null) {
            params.put("opkey", opKey);
        }
        given.forEach((name, value) -> params.put(name, value(value)));
        return params;
    }

    private static Object value(String text) {
        if (text.matches("\\d+")) {
            return Long.valueOf(text);
        }
        if (text.matches("\\d+(,\\d+)+")) {
            List<Long> values = new ArrayList<>();
            for (String part : text.split(",")) {
                values.add(Long.valueOf(part));
            }
            return values;
        }
        return text;
    }

    public static ValidateResult validate(IDataValidateService service, DynamicObject changeBill, Map<String, Object> params) {
        return service.validate(new ValidateEvent(changeBill, params));
    }

    public static HandleResult handle(IDataHandleService service, DynamicObject changeBill, Map<String, Object> params) {
        return service.handle(new HandleEvent(changeBill, params));
    }

    /** An extension handler on the change bill: the context of the bill and its project, with the parameters. */
    public static ExtPluginContext process(IExtPluginHandler handler, DynamicObject changeBill, Map<String, Object> params) {
        ExtPluginContext context = ExtPluginFactory.contextOf(changeBill, (String) params.get("opkey"), true);
        context.setBillId(changeBill.getPkValue());
        context.getParamMap().putAll(params);
        handler.process(context);
        return context;
    }
}
