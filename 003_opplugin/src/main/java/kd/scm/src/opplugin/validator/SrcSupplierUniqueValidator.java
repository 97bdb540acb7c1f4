/*
 * Enforces a single supplier and collects every violation into one newline-separated message
 * before failing once. For src_itemsupplier bills, each entryentity row is checked on its
 * multi-valued supplier field. For other bills, the entrysupplier rows with a non-blank supname
 * are grouped, and any group with more than one row is reported. Grouping is by package name when
 * projectf7.managetype is "2" and by package id otherwise.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

// 询价供应商是一个
public class SrcSupplierUniqueValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Returns a new set of five property paths, covering the two supplier entries and their
     * supplier, name and package fields.
     */
    public Set<String> getOnPreparePropertys(){
        Set<String> propertys = new HashSet<>(8);
        propertys.add("entryentity");
        propertys.add("entryentity.supplier");
        propertys.add("entrysupplier");
        propertys.add("entrysupplier.supname");
        propertys.add("entrysupplier.package");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        String manageType = validatorData.getBillObj().getString("projectf7.managetype");
        StringBuilder sb = new StringBuilder();
        long count;
        // 询价单
        if("src_itemsupplier".equals(validatorData.getBillObj().getDataEntityType().getName())) {
            DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entryentity");
            // An empty supplier entry passes without a message.
            if(supplierRows.size() == 0) return;
            for (DynamicObject row : supplierRows) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection("supplier");
                // A null supplier collection counts as zero suppliers, so that row passes.
                count = null == rows ? 0 : rows.size();
                // 询价供应商超过一个
                if (count > 1) {
                    sb.append(String.format(ResManager.loadKDString("标的(%1$s)供应商最多一个。当前供应商数量为：%2$s，请修改为一个供应商。",
                            "SrcSupplierUniqueValidator_0", "scm-src-opplugin", new Object[0]), row.getString("purlist.materialnane"), count));
                    sb.append("\n");
                }
            }
        }else {
            DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
            if (supplierRows.size() == 0) return;
            Map<String, List<DynamicObject>> supplierMap = null;
            //分包
            if ("2".equals(manageType)) {
                // Rows with a blank supplier name are dropped before grouping, so only named
                // suppliers count; with split packages, each package name forms its own group.
                supplierMap = supplierRows.stream().filter(e->!StringUtils.isBlank(e.getString("supname"))).collect(Collectors.groupingBy(e -> e.getString("package.packagename")));
            } else {
                // 按包件或项目进行分组
                supplierMap = supplierRows.stream().filter(e->!StringUtils.isBlank(e.getString("supname"))).collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id"))));
            }
            // 取出供应商数量
            for (Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()) {
                count = entry.getValue().size();
                // 询价供应商超过一个
                if (count > 1) {
                    if ("2".equals(manageType)) {
                        sb.append(String.format(ResManager.loadKDString("标段(%1$s)供应商最多一个。当前供应商数量为：%2$s，请修改为一个供应商。",
                                "SrcSupplierUniqueValidator_1", "scm-src-opplugin", new Object[0]),entry.getKey(), count));
                    } else {
                        // Outside split-package mode the message names no group, only the count.
                        sb.append(String.format(ResManager.loadKDString("本项目供应商最多一个。当前供应商数量为：%1$s，请修改为一个供应商。",
                                "SrcSupplierUniqueValidator_2", "scm-src-opplugin", new Object[0]),count));
                    }
                    sb.append("\n");
                }
            }
        }
        // Nothing is set when no row or group exceeded one supplier.
        if (sb.length()>0){
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
        }
    }



}
