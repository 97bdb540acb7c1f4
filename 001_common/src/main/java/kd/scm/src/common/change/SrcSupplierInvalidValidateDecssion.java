/*
 * Validates a supplier-invalidation change against the bid-opening and decision stages. After
 * requiring a project, it checks whether the packages being discarded have already been opened. It
 * then rejects the change when an audited src_decision row exists for the project id. Success
 * stays false until both checks pass. The helper returns false only after writing its own message
 * into the shared result, so the caller just returns that result.
 */
package kd.scm.src.common.change;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcSupplierInvalidValidateDecssion implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        result.setSuccess(false);
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目不允许为空","SrcSupplierInvalidValidateDecssion_0","scm-src-common",new Object[0]));
            return result;
        }

        // The project id is read through SrmCommonUtil from the same project object that was
        // checked above.
        long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
        if (!validateChgData(validateEvent,result, projectId)) {
            return result;
        }

        // The filter matches the decision's id to the project id and requires an audited
        // billstatus.
        QFilter qfilter = new QFilter("id", "=", projectId);
        qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (QueryServiceHelper.exists("src_decision", qfilter.toArray())) {
            result.setMessage(ResManager.loadKDString("该项目的定标单已审核，请先反审核定标单，再进行废标处理。","SrcSupplierInvalidValidateDecssion_1","scm-src-common",new Object[0]));
            return result;
        }

        result.setSuccess(true);

        return result;
    }

    /**
     * Returns true (allow) in several cases: params is empty, the component data is absent or not
     * a DynamicObject, issupplier is false, or multi-package mode has no discarded package.
     * Returns false, after setting the message, when any matching opening record has technical or
     * business opening set.
     */
    private boolean validateChgData(ValidateEvent validateEvent,ValidateResult result, long projectId) {
        Map<String, Object> paramMap = validateEvent.getParams();
        if(CollectionUtils.isEmpty(paramMap)){
            return true;
        }
        Object supplierInvalidCompObj = paramMap.get("src_supplierinvalid");
        if (supplierInvalidCompObj instanceof DynamicObject) {
            DynamicObject supplierCompData = (DynamicObject)supplierInvalidCompObj;
            if(!supplierCompData.getBoolean("issupplier")){
                return true;
            }
            QFilter qFilter = new QFilter("billid", "=", projectId);
            boolean isMultiPackage = supplierCompData.getBoolean("ismultipackage");
            if(isMultiPackage){
                DynamicObjectCollection  cols= supplierCompData.getDynamicObjectCollection("entryentity");
                // Collects the package ids of rows flagged isdiscard. A row without a package maps
                // to 0L, and the set drops duplicates.
                Set<Long> packageIds = cols.stream().filter(col -> col.getBoolean("isdiscard")).map(col -> Optional.ofNullable(col.getDynamicObject("package"))
                        .map(DataEntityBase::getPkValue).map(PdsCommonUtils::object2Long).orElse(0L)).collect(Collectors.toSet());
                if(CollectionUtils.isEmpty(packageIds)) {
                    return true;
                }
                // Without multi-package mode the filter stays on billid alone, so every opening
                // record of the project is loaded.
                qFilter.and("package", "in", packageIds);
            }
            DynamicObject[] bidOpenObjs = BusinessDataServiceHelper.load("src_bidopenpackage",
                    "package,istecopen,isbizopen", qFilter.toArray());

            // Only records with istecopen or isbizopen count as opened. Names are deduplicated in
            // first-seen order.
            List<String> packageNames = Arrays.stream(bidOpenObjs).filter(obj -> obj.getBoolean("istecopen") || obj.getBoolean("isbizopen"))
                    .map(obj -> obj.getString("package.packagename")).distinct().collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(packageNames)){
                // When the first name equals "ByItem", a fixed message without package names is
                // used. Otherwise all names are joined with "、", so names A and B give "A、B".
                if("ByItem".equals(packageNames.get(0))){
                    result.setMessage(ResManager.loadKDString("项目已开标,不允许弃标段。","SrcSupplierInvalidValidateDecssion_2","scm-src-common",new Object[0]));
                    result.setSuccess(false);
                    return false;
                }
                result.setMessage(String.format(ResManager.loadKDString("标段%1$s已开标,不允许弃标段。","SrcSupplierInvalidValidateDecssion_3","scm-src-common",new Object[0]), packageNames.stream().collect(Collectors.joining("、"))));
                result.setSuccess(false);
                return false;
            }
            if (QueryServiceHelper.exists("src_bidopenpackage", qFilter.toArray())) {
            }
        }
        return true;
    }

}
