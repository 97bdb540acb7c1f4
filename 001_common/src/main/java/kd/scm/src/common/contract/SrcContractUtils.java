package kd.scm.src.common.contract;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 合同下推的公共校验：返回不符合条件的分录序号，逗号分隔，都符合时为空串
 */
public class SrcContractUtils {

    /**
     * 物料为空的分录序号
     */
    public static String getEmptyMaterialIndex(DynamicObjectCollection rows) {
        return rows.stream().filter(row -> row.getLong("material.id") == 0L).map(row -> row.getString("seq"))
                .collect(Collectors.joining(","));
    }

    /**
     * 供应商为潜在供应商的分录序号
     */
    public static String getPotentialSupplierIndex(DynamicObjectCollection rows, StringBuilder sb) {
        return rows.stream().filter(row -> SupplierUtil.isQZGYS(row.getLong("supplier_id"))).map(row -> row.getString("seq"))
                .collect(Collectors.joining(","));
    }

    /**
     * 物料在该组织下没有物料采购信息(bd_materialpurchaseinfo)的分录序号
     */
    public static String isExistsMaterialPurchaseInfoByEdit(DynamicObjectCollection rows, long org) {
        return rows.stream().filter(row -> row.getLong("material.id") != 0L).filter(row -> !QueryServiceHelper.exists("bd_materialpurchaseinfo",
                new QFilter("masterid", "=", row.getLong("material.id")).and("createorg", "=", org).toArray()))
                .map(row -> row.getString("seq")).collect(Collectors.joining(","));
    }
}
