/*
 * Checks used before terminating a project or pushing a contract. contractHasPush builds a message
 * naming contracts already pushed, and the three row scans each test one rule on every entry row
 * so the caller can report the failing rows.
 */
package kd.scm.src.common.contract;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 寻源合同的公共方法；下推校验返回不符合条件的分录序号，逗号分隔，都符合时为空串
 */
public class SrcContractUtils {

    /**
     * 项目下是否有合同已下推（合同 src_contract 的 project 为该项目、ispush 为是）
     *
     * @param projectObj 寻源项目
     * @return 有已下推的合同时返回提示信息，否则返回null
     */
    public static String contractHasPush(DynamicObject projectObj) {
        // The project's key is taken through a shared helper rather than read from the object
        // directly.
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(projectObj));
        qfilter.and("ispush", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_contract", "billno", qfilter.toArray());
        if (rows.isEmpty()) {
            return null;
        }
        // Bill numbers are joined with 、, so two contracts appear as A、B inside the message.
        String billNos = rows.stream().map(row -> row.getString("billno")).collect(Collectors.joining("、"));
        return String.format(ResManager.loadKDString("项目下的合同(%1$s)已下推，不允许终止或废标。", "SrcContractUtils_0",
                "scm-src-common"), billNos);
    }

    /**
     * 物料为空的分录序号
     */
    public static String getEmptyMaterialIndex(DynamicObjectCollection rows) {
        // Rows must carry material.id and seq, and a material id of 0 counts as empty.
        return rows.stream().filter(row -> row.getLong("material.id") == 0L).map(row -> row.getString("seq"))
                .collect(Collectors.joining(","));
    }

    /**
     * 供应商为潜在供应商的分录序号
     */
    public static String getPotentialSupplierIndex(DynamicObjectCollection rows, StringBuilder sb) {
        // Rows must carry an aliased supplier_id column, and the supplier check runs once per row.
        return rows.stream().filter(row -> SupplierUtil.isQZGYS(row.getLong("supplier_id"))).map(row -> row.getString("seq"))
                .collect(Collectors.joining(","));
    }

    /**
     * 物料在该组织下没有物料采购信息(bd_materialpurchaseinfo)的分录序号
     */
    public static String isExistsMaterialPurchaseInfoByEdit(DynamicObjectCollection rows, long org) {
        // Rows without a material are skipped here, since getEmptyMaterialIndex reports them. Each
        // remaining row runs one existence query, so the cost grows with the row count.
        return rows.stream().filter(row -> row.getLong("material.id") != 0L).filter(row -> !QueryServiceHelper.exists("bd_materialpurchaseinfo",
                new QFilter("masterid", "=", row.getLong("material.id")).and("createorg", "=", org).toArray()))
                .map(row -> row.getString("seq")).collect(Collectors.joining(","));
    }
}
