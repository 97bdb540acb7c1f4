/*
 * Validates the submit of invited suppliers, and confirm-price sourcing skips every check.
 * Otherwise at least one supplier row must be marked invited. Then, for projects whose managetype
 * is neither "1" nor "3", every package that still holds an unfinished purchase-list item needs at
 * least one invited supplier. Packages without one are named in the message. The invited-row list
 * built by the first check feeds the second, which is why they run in this order.
 */
package kd.scm.src.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 *  【邀请供应商】提交的校验
 *  注意：先执行是否已邀请供应商的校验，再校验标段是否漏邀供应商；
 */
public class SrcInviteSupplierEntrySubmitValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String sourceType = billObj.getString("sourcetype.number");

        // 寻源方式为确认价格时，不要求有邀请的供应商
        if(SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourceType)){
            return;
        }

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entrysupplier");

        List<DynamicObject> entry = null;
        // Only rows with isinvite set count, and the package check below uses only these rows, so
        // an uninvited supplier does not cover a package.
        entry = rows.stream().filter(row -> row.getBoolean("isinvite")).collect(Collectors.toList());

        // 判断是否已邀请供应商；
        if (entry == null || entry.size() == 0) {
            context.setMessage(ResManager.loadKDString("未邀请供应商", "SrcInviteSupplierEntrySubmitValidator_0",
                    "scm-src-opplugin", new Object[] {}));
            context.setSucced(false);
            return;
        }

        // 非按标段管理时，不进行标段是否漏邀供应商的校验；
        long parentId = billObj.getLong("parentid");
        // The bill's parentid is used as the src_project id; if no project matches, the package
        // check is skipped and the submit passes.
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "managetype", new QFilter[] { new QFilter("id", "=", parentId) });
        if(null == projectObj){
            return;
        }
        String managetype = projectObj.getString("managetype");
        // Both values skip the package check; any other managetype, including a blank one, goes on
        // to it.
        if ("1".equals(managetype) || "3".equals(managetype)) {
            return;
        }

        List<Long> projectPackage = getPackage(billObj);
        List<Long> entryPackage = entry.stream().filter(row -> row.get("package.id")!=null).map(row -> row.getLong("package.id")).distinct().collect(Collectors.toList());

        // If no invited row has a package, nothing is removed and every open package is reported.
        // Example: open packages [11, 12, 13] with invited packages [12] leave [11, 13].
        if (projectPackage!=null && projectPackage.size()>0 && entryPackage!=null && entryPackage.size()>0) {
            projectPackage.removeAll(entryPackage);
        }

        if (projectPackage!=null && projectPackage.size()!=0) {

            // Only the remaining ids are looked up, to get their names, and each name is followed
            // by a comma in the message.
            DynamicObjectCollection packageObjs = QueryServiceHelper.query("src_packagef7", "packagename",
                    new QFilter[] { new QFilter("id", "in", projectPackage) });
            StringBuilder sb = new StringBuilder();
            for (DynamicObject packageObj : packageObjs) {
                sb.append(packageObj.getString("packagename"));
                sb.append(',');
            }
            StringBuilder message = new StringBuilder(String.format(ResManager.loadKDString(
                    "标段：%1$s未邀请供应商。如果该标段无供应商报名，请发起“标的流标变更”，将该标段下所有标的都进行流标处理。",
                    "SrcInviteSupplierEntrySubmitValidator_2", "scm-src-opplugin", new Object[] { }), sb));
            context.setMessage(message.toString());
            context.setSucced(false);
        }
    }

    /**
     * Returns the distinct package ids of purchase-list rows under the project, leaving out the
     * purchase lists that getPurilstEndIds returns as ended.
     */
    private List<Long> getPackage(DynamicObject dataEntity){
        // 查询项目下未结束标的所属的标段
        List<Long> packagelist = new ArrayList<>();
        long projectId = dataEntity.getLong("parentid");
        QFilter qFilter = new QFilter("project", "=", projectId);
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
        qFilter.and("purlist", "not in", purListEndIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "package.id", new QFilter[] {qFilter});
        packagelist = rows.stream().map(row -> row.getLong("package.id")).distinct().collect(Collectors.toList());
        return packagelist;
    }
}
