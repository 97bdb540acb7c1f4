/*
 * Extension handler that reorders the supplier map in the plugin context's parameter map by
 * display value and writes a LinkedHashMap back under the same key. Later readers of that key then
 * iterate suppliers in String.compareTo order of their names.
 */
package kd.scm.src.common.extplugin.srcoreassist;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 评分工具页供应商排序：按供应商名称排序后放回 paramMap 的 supplier
 */
public class SrcScoreInitSupplierOrder implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext context) {
        Object supObject = context.getParamMap().get("supplier");
        // A missing or non-map value leaves the parameter map untouched.
        if (!(supObject instanceof Map)) {
            return;
        }
        // Insertion order of the LinkedHashMap preserves the sorted order. String.valueOf turns
        // null names into "null", so they sort without throwing.
        LinkedHashMap<String, String> sortedSupMap = new LinkedHashMap<>(32);
        ((Map<String, String>) supObject).entrySet().stream()
                .sorted(Map.Entry.comparingByValue((a, b) -> String.valueOf(a).compareTo(String.valueOf(b))))
                .forEach(e -> sortedSupMap.put(e.getKey(), e.getValue()));
        context.getParamMap().put("supplier", sortedSupMap);
    }
}
