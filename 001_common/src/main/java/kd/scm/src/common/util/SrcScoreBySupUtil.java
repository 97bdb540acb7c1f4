/*
 * Builds the dynamic field keys and group keys used on a per-supplier scoring form, reads the
 * selected project, and runs extension plugins. Text and checkbox field keys are a fixed prefix,
 * an underscore and a supplier key. Supplier keys come from the form's "supplier" custom
 * parameter.
 */
package kd.scm.src.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

public final class SrcScoreBySupUtil {

    public static final String PREFIXTEXT = "prefixtext";
    public static final String PREFIXCHECKBOX = "prefixcheckbox";

    public static String getCheckBoxKey(String key) {
        return PREFIXCHECKBOX + "_" + key;
    }

    public static String getTextKey(String key) {
        return PREFIXTEXT + "_" + key;
    }

    /**
     * The array follows the map's iteration order. For example, prefix "prefixtext" with supplier
     * key "1001" gives "prefixtext_1001".
     */
    public static String[] getSupFieldKey(Map<String, String> supMap, String prefix) {
        String[] fildKeys = new String[supMap.size()];
        int i = 0;
        for (Map.Entry<String, String> supEntry : supMap.entrySet()) {
            fildKeys[i] = prefix + "_" + supEntry.getKey();
            i++;
        }
        return fildKeys;
    }

    public static void excuteExtPlugin(ExtPluginContext context, String interfaceName) {
        ExtPluginFactory.executeExtplugin(interfaceName, context, false);
    }

    public static Set<String> getSupKeySet(IFormView view) {
        Set<String> supKeySet = new HashSet<>(8);
        Object supObject = PdsCommonUtils.getCustomParamValue(view, "supplier");
        // A missing or non-Map parameter yields an empty set.
        if (supObject instanceof Map) {
            for (String key : ((Map<String, Long>) supObject).keySet()) {
                supKeySet.add(getTextKey(key));
            }
        }
        return supKeySet;
    }

    /**
     * The key has the form indexid_packageId_supId. When there is no package, 0 is used, so index
     * 5, no package and supplier 7 give "5_0_7".
     */
    public static String getRowGroupKey(DynamicObject scoreEntry, Object supId) {
        Long indexId = scoreEntry.getLong("indexid");
        Object packageId = 0;
        DynamicObject pacObj = scoreEntry.getDynamicObject("package");
        if (null != pacObj) {
            packageId = pacObj.getPkValue();
        }
        StringBuilder keySb = new StringBuilder();
        keySb.append(indexId).append("_").append(packageId).append("_").append(supId);
        return keySb.toString();
    }

    public static DynamicObject getSelectProjectObj(IDataModel model) {
        int index = model.getEntryCurrentRowIndex("score_entry");
        // With no current row, the first score entry row is used.
        if (index < 0) {
            index = 0;
        }
        DynamicObject scoreAssitObj = (DynamicObject) model.getEntryRowEntity("score_entry", index);
        return scoreAssitObj.getDynamicObject("project");
    }
}
