/*
 * Checks, on submit and bid-opening operations, that a sourcing project has at least as many valid
 * bidders as the number of winners it is set to pick. Bidder rows come from enrollment records for
 * aptitude bills with supplier type "1" and from bid-open supplier rows otherwise. If there are no
 * rows the check fails at once, and the confirm-price source type skips the count. The winner
 * quantity from src_projectf7 is compared per package by byPackage, or per distinct supplier by
 * byProjectAndNoExistPackage. Errors build up in one buffer that sets the failure message once at
 * the end.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 录入中标供应商所支持的中标供应商数量
 */
public class SrcTenderSupplierQtyValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String operateKey = context.getOperation();
        // Without an operation key the check does nothing.
        if (Objects.isNull(operateKey)) {
            return;
        }
        StringBuilder errMessage = new StringBuilder();
        // Only these five operations are checked; any other key leaves the buffer empty and
        // passes.
        switch (operateKey) {
            case "submit":
            case "allopen":
            case "tecopen":
            case "bizopen":
            case "aptopen":
                // 当前引用的项目ID
                long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
                //在中标供应商维护，单据ID字段为src_supplier_select字段-与动态表单交互，特殊处理
                if("src_supplier_select2".equals(context.getBillObj().getDataEntityType().getName())){
                    // For src_supplier_select2, the project id comes from parentid and the context
                    // bill is replaced by that record, loaded as the pentitykey entity, so the
                    // rest of the check reads the project bill.
                    projectId = PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"));
                    String entityName = context.getBillObj().getString("pentitykey");
                    context.setBillObj(BusinessDataServiceHelper.loadSingle(projectId, entityName));
                }

                //资格预审存在两种投标单据，报名单和开标供应商
                DynamicObject[] openSuppliers = null;
                // Queried rows rather than the bill's own entries drive the check; the bill only
                // decides which source table is read.
                if(isEnrollSupplier(context.getBillObj())){
                    openSuppliers = queryEnrollSupplier(projectId);
                }else{
                    openSuppliers = queryOpenSupplier(projectId);
                }

                // An empty result stops here with its own message, before the source type is
                // looked at.
                if (openSuppliers.length == 0) {
                    context.setMessage(ResManager.loadKDString("中标供应商数量校验：暂无供应商投标，不允许操作。", "SrcTenderSupplierQtyValidator_6", "scm-src-opplugin", new Object[0]));
                    context.setSucced(false);
                    return;
                }
                // 寻源类型为【确认价格】时，不需要判断中标供应商数量
                String sourcetype = context.getBillObj().getString("sourcetype.number");
                // Confirm-price projects pass once at least one bidder row exists.
                if(SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourcetype)){
                    return;
                }
                // 中标供应商数量
                DynamicObject projectObj = QueryServiceHelper.queryOne("src_projectf7", "winerqty,isbypackage,isbypackage_apt", new QFilter[]{new QFilter("fid", "=", projectId)});
                // A missing project record gives a winner quantity of 1, and zero or a negative
                // value is raised to 1, so winerqty 0 still needs one valid bidder.
                int winerQty = Optional.ofNullable(projectObj).map(obj -> obj.getInt("winerqty")).orElse(1);
                if (winerQty <= 0) {
                    winerQty = 1;
                }
                // 项目的管理方式
                String manageType = context.getBillObj().getString("managetype");
                // Manage types 1 and 3 use package grouping only when isExistPackage finds a real
                // package on some row; otherwise bidders are counted across the whole project.
                switch (manageType) {
                    case "3":
                    case "1": // 不分包
                        if (isExistPackage(openSuppliers)) {
                            byPackage(openSuppliers, winerQty, errMessage, null);
                        } else {
                            byProjectAndNoExistPackage(openSuppliers, winerQty, errMessage);
                        }
                        break;
                    case "2": // 分包
                        // When the isbypackage flag is set, only the package ids returned by
                        // SrcBidOpenFacade.getSelectPackageIds are checked. src_aptitudeaudit
                        // reads isbypackage_apt instead, and a missing project record means all
                        // packages are checked.
                        boolean isByPackage = projectObj != null && projectObj.getBoolean("isbypackage");
                        // 处理资审页面和【分项投标维护】
                        if (context.getBillObj().getDataEntityType().getName().equals("src_aptitudeaudit")) {
                            isByPackage = projectObj != null && projectObj.getBoolean("isbypackage_apt");
                        }
                        if (isByPackage) {
                            // 商务标引导项目，按已选择的项目计算中标供应商
                            Set<Long> packageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, context.getBizObject());
                            byPackage(openSuppliers, winerQty, errMessage, packageIds);
                        } else { // 不分项招标
                            byPackage(openSuppliers, winerQty, errMessage, null);
                        }
                        break;
                    // Other manage types add no error.
                    default:
                        break;
                }
                break;
            default:
        }
        if (errMessage.length() > 0) {
            context.setMessage(errMessage.toString());
            context.setSucced(false);
        }
    }

    /**
     * 根据包件维度检验中标供应商数量
     */
    private void byPackage(DynamicObject[] openSuppliers, int winerQty, StringBuilder errMessage, Set<Long> packageIds) {
        // Collects the ids of packages that fail the count; the message is built from them
        // afterwards.
        Set<Long> packageSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> groupMap;
        // A null or empty selection means every package present in the rows is checked.
        if(CollectionUtils.isEmpty(packageIds)) {
            // 根据包件进行分组
            groupMap = Arrays.stream(openSuppliers)
                    .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        }else{
            // 分项投标商务暗标只取已选中的包件进行校验
            groupMap = Arrays.stream(openSuppliers)
                    .filter(row -> packageIds.contains(row.getLong("package.id")))
                    .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        }
        // 判断有效投标数量是否少于指定的中标供应商数量
        groupMap.forEach((key, value) -> {
            // 有效报价数量
            long count = value.stream()
                    .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                    .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                    .count();
            // A package fails when it has some valid bids but fewer than winerQty: with winerQty
            // 2, one valid bid fails and two pass.
            if (count > 0) {
                if (count < winerQty) {
                    packageSet.add(key);
                }
            }else{
                // 拟废标数量
                long discard = value.stream()
                        .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                        .filter(row -> Objects.equals(row.getBoolean("isdiscard"), true))
                        .count();
                // With no valid bid, a package fails only if none of its tendered rows is
                // discarded, so a package whose every tender is discarded passes.
                if (discard == 0) { // 供应商都不报价也不存在拟废标数量
                    packageSet.add(key);
                }
            }
        });
        if(!CollectionUtils.isEmpty(packageSet)) {
            buildMessage(packageSet, openSuppliers, errMessage);
        }
    }

    private void buildMessage(Set<Long> packageSet, DynamicObject[] rows, StringBuilder errMessage) {
        // Names come from the full row array, each package name appears once, and the names are
        // joined with commas into one message.
        String message = Arrays.stream(rows)
                .filter(row -> packageSet.contains(row.getLong("package.id")))
                .map(row -> row.getString("package.packagename"))
                .distinct()
                .collect(Collectors.joining(","));
        if (!StringUtils.isEmpty(message)) {
            errMessage.append(String.format(ResManager.loadKDString("%1$s标段有效投标供应商数量少于中标原则的中标供应商数量， 不允许操作",
                    "SrcTenderSupplierQtyValidator_7", "scm-src-opplugin", new Object[0]), message));
        }
    }

    /**
     * 根据项目和投标数据进行校验
     */
    private void byProjectAndNoExistPackage(DynamicObject[] openSuppliers, int winerQty, StringBuilder errMessage) {
        // Only tendered, non-discarded rows count, grouped by the supplier field so that one
        // supplier with several rows counts once: rows A, A, B give 2, and with winerQty 3 that
        // fails.
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(openSuppliers)
                .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                .collect(Collectors.groupingBy(row -> row.getString("supplier")));
        int tenderQty = groupMap.size();
        if (tenderQty < winerQty) {
            errMessage.append(String.format(ResManager.loadKDString("有效投标供应商数量(%1$s)少于中标原则的中标供应商数量(%2$s)， 不允许操作",
                    "SrcTenderSupplierQtyValidator_9", "scm-src-opplugin", new Object[0]), tenderQty, winerQty));
        }
    }

    /**
     * 是否存在包件
     */
    private boolean isExistPackage(DynamicObject[] openSuppliers) {
        // Rows without a package are ignored, and a package named ByItem does not count as a real
        // package.
        return Arrays.stream(openSuppliers).anyMatch(row -> { // 判断是否存在bypackage数据
            DynamicObject packageObj = row.getDynamicObject("package");
            if (Objects.isNull(packageObj)) {
                return false;
            }
            return !Objects.equals(packageObj.getString("packagename"), "ByItem");
        });
    }

    /**
     * 查询供应商投标数据
     */
    private DynamicObject[] queryOpenSupplier(long projectId) {
        // Bid-open supplier rows are limited by the shared valid-tender filter for the project.
        QFilter qFilters = SupplierUtil.getValidTenderSupplierFilter(projectId, 0L);//开标供应商
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_bidopensupplier", selectProperties, qFilters.toArray());
    }

    /**
     * 查询报名单供应商投标数据
     */
    private DynamicObject[] queryEnrollSupplier(long projectId) {
        // Enrollment rows are matched only by billid equal to the project id.
        QFilter qFilters = new QFilter("billid", "=", projectId);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_enrollsupplier", selectProperties, qFilters.toArray());
    }

    private boolean isEnrollSupplier(DynamicObject billObj) {
        //判断是否资审引标
        if("src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) || "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())){
            String suppliertype = billObj.getString("suppliertype");
            if("1".equals(suppliertype)){
                return true;
            }
        }
        return false;
    }
}
