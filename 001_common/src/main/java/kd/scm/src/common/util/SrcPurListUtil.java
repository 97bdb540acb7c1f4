package kd.scm.src.common.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 采购清单的公共方法
 */
public class SrcPurListUtil {

    /**
     * 采购清单中的有效标段：项目未作废的采购清单分录所在的标段
     *
     * @param projectId 项目id
     * @return 标段id
     */
    public static Set<Long> getValidPackageIds(Object projectId) {
        QFilter filter = new QFilter("project", "=", PdsCommonUtils.object2Long(projectId));
        filter.and("isdiscarded", "=", false);
        return QueryServiceHelper.query("src_purlistf7", "package.id", filter.toArray()).stream()
                .map(row -> row.getLong("package.id")).filter(id -> id != 0L).collect(Collectors.toSet());
    }

    /**
     * 补全采购清单分录的物料名称与供应商名称：为空时取物料、供应商的名称
     *
     * @param rows 采购清单分录
     */
    public static void validatorMaterialNaneSupplier(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            if (row.getString("materialnametext") == null || row.getString("materialnametext").isEmpty()) {
                row.set("materialnametext", row.get("material.name"));
            }
            if (row.getString("suppliername") == null || row.getString("suppliername").isEmpty()) {
                row.set("suppliername", row.get("supplier.name"));
            }
        }
    }
}
