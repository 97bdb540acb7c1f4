/*
 * For project-bound applications whose source type is one of five listed types, allows at most one
 * supplier row with a non-blank supplier name. getOnPreparePropertys lists the fields read.
 * validate collects error text in a StringBuilder and fails only when that text is non-empty.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验器
 */
public class SrcApplySupplierValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * 预处理字段集合
     */
    public Set<String> getOnPreparePropertys() {
        // Names the fields read below, including entrysupplier.supname for counting suppliers.
        Set<String> propertys = new HashSet<>(8);
        propertys.add("isproject");
        propertys.add("sourcetype2");
        propertys.add("srctype2");
        propertys.add("entrysupplier");
        propertys.add("entrysupplier.supname");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        if ("0".equals(srcValidatorData.getBillObj().getString("isproject"))) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Source type ids that are subject to the one-supplier limit: DIRECT_PUR, NET_PUR,
        // INPUT_PRICE, CONFIRM_PRICE and INTERNAL_SALE.
        Set<Long> sourceTypeSet = PdsCommonUtils.buildSet(SourceTypeEnums.DIRECT_PUR.getId(),
                SourceTypeEnums.NET_PUR.getId(), SourceTypeEnums.INPUT_PRICE.getId(),
                SourceTypeEnums.CONFIRM_PRICE.getId(), SourceTypeEnums.INTERNAL_SALE.getId());
        // Any source type outside the set skips the supplier count entirely.
        if (!sourceTypeSet.contains(srcValidatorData.getBillObj().getLong("sourcetype2.id"))) {
            return;
        }

        DynamicObjectCollection supplierRows =
                srcValidatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
        // Rows with a blank supname are ignored. For example, three rows with one blank name give
        // a count of 2.
        long count = supplierRows.stream().filter(e -> {
            return !StringUtils.isBlank(e.getString("supname"));
        }).count();
        // A count of 0 or 1 passes. With a count of 2, the formatted message reports 2 as the
        // current supplier count.
        if (count > 1) {
            sb.append(String.format(ResManager.loadKDString(
                    "核价/紧急采购/网购比价/价格录入的供应商最多一个。当前供应商数量为：%s，请修改为一个供应商。",
                    "SrcApplySupplierValidator_7", "scm-src-opplugin"), count));
            sb.append("\n");
        }

        // The builder holds text only when the count check failed, so an empty builder leaves the
        // validation successful.
        if (sb.length() > 0) {
            srcValidatorData.setMessage(sb.toString());
            srcValidatorData.setSucced(false);
        }

    }

}
