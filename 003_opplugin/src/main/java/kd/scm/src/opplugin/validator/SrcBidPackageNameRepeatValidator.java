/*
 * Rejects a package list in which a package name appears more than once, and lists every repeated
 * name in one message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 标包名称重复校验
 */
public class SrcBidPackageNameRepeatValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        if (null == rows || rows.size() == 0) {
            return;
        }

        // Rows are counted per exact package name, so names that differ in case or spacing count
        // as different packages.
        Map<String, Integer> packageMap = rows.stream()
                .collect(Collectors.groupingBy(e -> e.getString("packagename"),
                        Collectors.collectingAndThen(Collectors.toList(), value -> value.size())));
        StringBuilder sb = new StringBuilder();
        // For example, names A, A and B give A→2 and B→1, so only A is listed.
        for (Map.Entry<String, Integer> entry : packageMap.entrySet()) {
            if (entry.getValue() > 1) {
                sb.append(entry.getKey()).append(",");
            }
        }
        if (sb.length() > 0) {
            context.setSucced(false);
            // Each repeated name is followed by a comma, and the last comma is cut off before
            // formatting, giving "A" or "A,C"; the order follows the map and is not fixed.
            context.setMessage(String.format(
                    ResManager.loadKDString("这些标包名称重复了，请修改：%1$s", "SrcBidPackageNameRepeatValidator_0", "scm-src-opplugin", new Object[0]),
                    sb.toString().substring(0, sb.length() - 1)));
        }

    }
}
