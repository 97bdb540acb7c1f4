/*
 * Helpers for the two supplier aptitude-review bills, "src_aptitudeaudit" and
 * "src_aptitudeaudit2". They check for unpushed configuration rows or suppliers, opened or
 * unopened package reviews, and existing results. They also save the bill and its components, and
 * push or repush review tasks. Each cache-key and F7-key method returns the plain name for
 * "src_aptitudeaudit" and the "2" variant for any other entity id. saveModelData relies on
 * component page ids that must have been put into SrcAppCache under this view.
 */
package kd.scm.src.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenAptOldDataDelete;

public class SrcAptitudeUtils {

    /**
     * 判断供应商资审配置是否存在未下推
     *
     * @param view
     * @return
     */
    public static boolean isExistsUnPushConfig(IFormView view) {
        // Only a saved aptitude bill can have unpushed configuration, so any other view reports
        // false.
        if (!isAptitudeAndSaveStatus(view)) {
            return false;
        }
        QFilter qfilters = new QFilter("billid", "=", SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        // Entry status "A" is the only status counted as not yet pushed.
        qfilters.and("entrystatus", "=", "A");
        return QueryServiceHelper.exists(SrcAptitudeUtils.getAptitudeConfigF7Key(view), qfilters.toArray());
    }

    /**
     * 判断是否存在未下推的供应商
     *
     * @param view
     * @return
     */
    public static boolean isExistsUnPushSupplier(IFormView view) {
        if (!isAptitudeAndSaveStatus(view)) {
            return false;
        }
        DynamicObject billObj = view.getModel().getDataEntity();
        long billId = SrmCommonUtil.getPkValue(billObj);
        // A missing supplier type is treated as "3", which queries the bid-open supplier table.
        String supplierType = PdsCommonUtils.object2String(billObj.get("suppliertype"), "3");
        QFilter qfilters = new QFilter("billid", "=", billId);
        qfilters.and("isdiscard", "=", "0");
        // Discarded suppliers and those with isaptitude "2" are never counted.
        qfilters.and("isaptitude", "!=", "2");
        boolean isOpenBySupplier = false;
        // Only type "3" restricts the query to tender suppliers and reads the flow's
        // "isopenbysupplier" parameter, which defaults to false. Types "1" and "2" leave it false.
        if ("3".equals(supplierType)) {
            qfilters.and("istender", "=", "1");
            long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
            isOpenBySupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils
                    .getExtParameterValueById("pds_flowconfig", sourceFlowId, "isopenbysupplier", Boolean.FALSE, billId));
        }
        // The first bill filters on isaptpush and the aptitude-open flag, the second on isaptpush2
        // and the technical-open flag. Example: type "3" opened by supplier on
        // "src_aptitudeaudit2" requires isaptpush2 = 0 and istecopen = 1.
        if ("src_aptitudeaudit".equals(view.getEntityId())) {
            qfilters.and("isaptpush", "=", "0");
            if ("3".equals(supplierType) && isOpenBySupplier) {
                qfilters.and("isaptopen", "=", "1");
            }
        } else {
            qfilters.and("isaptpush2", "=", "0");
            if ("3".equals(supplierType) && isOpenBySupplier) {
                qfilters.and("istecopen", "=", "1");
            }
        }
        // The supplier type picks the table: "1" queries enrolled suppliers, "2" invited
        // suppliers, and any other value bid-open suppliers.
        if ("1".equals(supplierType)) {
            return QueryServiceHelper.exists("src_enrollsupplier", qfilters.toArray());
        } else if ("2".equals(supplierType)) {
            return QueryServiceHelper.exists("src_supplierinvite", qfilters.toArray());
        }
        return QueryServiceHelper.exists("src_bidopensupplier", qfilters.toArray());
    }

    /**
     * 判断是否为保存状态的资审单据
     *
     * @param view
     * @return
     */
    public static boolean isAptitudeAndSaveStatus(IFormView view) {
        if (!("src_aptitudeaudit".equals(view.getEntityId()) || "src_aptitudeaudit2".equals(view.getEntityId()))) {
            return false;
        }
        if (PdsCommonUtils.isSaveStatus(view.getModel().getDataEntity())) {
            return true;
        }
        return false;
    }

    /**
     * 判断标包资审/技术开标是否已开启
     *
     * @param view
     * @return
     */
    public static boolean isOpenApt(IFormView view, String openType) {
        long pkValue = PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue());
        QFilter aptFilter = new QFilter("billid", "=", pkValue);
        // openType names a boolean field that must be true. When the bill opens by supplier, the
        // query goes to per-supplier open records with the extra filter from SrcBidOpenFacade;
        // otherwise it goes to package records.
        aptFilter.and(openType, "=", true);
        if (PdsCommonUtils.isOpenBySupplier(view.getModel().getDataEntity())) {
            SrcBidOpenFacade.addSupplierOpenFilter(aptFilter);
            return QueryServiceHelper.exists("src_supplieropen", aptFilter.toArray());
        }
        return QueryServiceHelper.exists("src_bidopenpackage", aptFilter.toArray());
    }

    /**
     * 判断是否存在未开启的标包资审/技术开标
     *
     * @param view
     * @return
     */
    public static boolean isExistsUnOpenApt(IFormView view, String openType) {
        long pkValue = PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue());
        QFilter aptFilter = new QFilter("billid", "=", pkValue);
        // This mirrors isOpenApt but matches false, so both methods can return true when some
        // packages are open and others are not.
        aptFilter.and(openType, "=", false);
        if (PdsCommonUtils.isOpenBySupplier(view.getModel().getDataEntity())) {
            SrcBidOpenFacade.addSupplierOpenFilter(aptFilter);
            return QueryServiceHelper.exists("src_supplieropen", aptFilter.toArray());
        }
        return QueryServiceHelper.exists("src_bidopenpackage", aptFilter.toArray());
    }

    /**
     * 判断供应商资审结果是否存在
     *
     * @param view
     * @return
     */
    public static boolean isExistsAptitudeResult(IFormView view) {
        QFilter resultFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        // Any result row carrying this bill's id counts as an existing result.
        if (QueryServiceHelper.exists(SrcAptitudeUtils.getAptitudeResultF7Key(view), resultFilter.toArray())) {
            return true;
        }
        return false;
    }

    public static void saveModelData(IFormView view) {
        // A missing status defaults to SAVE, so the bill is still saved. Any other status saves
        // nothing.
        String billstatus = PdsCommonUtils.object2String(view.getModel().getDataEntity().get("billstatus"), BillStatusEnum.SAVE.getVal());
        if (BillStatusEnum.SAVE.getVal().equals(billstatus)) {
            // 保存主单据
            PdsCommonUtils.saveDynamicObjects(view.getModel().getDataEntity(true));
            // 保存资审或者技术配置
            String compPageId = SrcAppCache.get(SrcAptitudeUtils.getAptitudeConfigKey(view), String.class, view);
            // The config, result and bid-open components are each saved only when their page id is
            // cached and the view still exists; a missing one is skipped.
            IFormView compView = view.getView(compPageId);
            if (compView != null) {
                PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity(true));
            }
            // 保存资审或者技术结果
            compPageId = SrcAppCache.get(SrcAptitudeUtils.getAptitudeResultKey(view), String.class, view);
            compView = view.getView(compPageId);
            if (compView != null) {
                PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity(true));
            }
            compPageId = SrcAppCache.get("src_bidopen_open", String.class, view);
            compView = view.getView(compPageId);
            if (compView != null) {
                PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity(true));
            }
        }
    }

    /**
     * 下达
     *
     * @param view
     * @param selectedRowDatas
     */
    public static void pushScoreTask(IFormView view, List<DynamicObject> selectedRowDatas) {
        Map<String, Object> resultMap = SrcBidOpenFacade.pushScoreTask(view, view.getModel().getDataEntity(), "pushaptitude", selectedRowDatas);
        Object succed = resultMap.get("succed");
        Object message = resultMap.get("message");
        // A null message turns into the text "null" through String.valueOf, so it is replaced with
        // empty detail text.
        String msg = "null".equals(String.valueOf(message)) ? "" : String.valueOf(message);
        // Success from the facade is not enough on its own. The success message and refresh need
        // at least one result row to exist afterwards; otherwise the failure hint is shown.
        if (null != succed && (Boolean) succed) {
            if (isExistsAptitudeResult(view)) {
                view.showMessage(ResManager.loadKDString("下达资审任务成功", "SrcAptitudeUtils_0", "scm-src-common", new Object[0]));
                view.invokeOperation("refresh");
            } else {
                view.showMessage(ResManager.loadKDString("下达资审任务失败，未生成资审任务，可能是供应商来源无效，或资审方案无效，或未开标",
                        "SrcAptitudeUtils_4", "scm-src-common", new Object[0]), msg, MessageTypes.Default);
            }
        } else {
            view.showMessage(ResManager.loadKDString("下达资审任务失败", "SrcAptitudeUtils_2", "scm-src-common", new Object[0]), msg, MessageTypes.Default);
        }
    }

    /**
     * 供应商重新下达资审操作
     * 先删除任务，然后再下发任务
     *
     * @param view
     */
    public static void rePushScoreTask(IFormView view) {
        // Old tasks are deleted before the push, and the push is passed an empty selection list.
        deleteScoreTask(view);
        pushScoreTask(view, Collections.emptyList());
    }

    /**
     * 供应商删除旧的资审任务
     *
     * @param view
     */
    public static void deleteScoreTask(IFormView view) {
        // Runs the old-data delete handler through the bid-open common entry, identified by the
        // handler class's simple and full names.
        SrcBidOpenFacade.bidOpenCommHandle(view, SrcBidOpenAptOldDataDelete.class.getSimpleName(), SrcBidOpenAptOldDataDelete.class.getName());
    }

    /**
     * 供应商申请资审配置ID缓存key
     *
     * @param view
     * @return
     */
    public static String getAptitudeConfigKey(IFormView view) {
        if (view.getEntityId().equals("src_aptitudeaudit")) {
            return "src_aptitudeconfig";
        }
        return "src_aptitudeconfig2";
    }

    /**
     * 供应商申请资审配置F7实体key
     *
     * @param view
     * @return
     */
    public static String getAptitudeConfigF7Key(IFormView view) {
        if (view.getEntityId().equals("src_aptitudeaudit")) {
            return "src_aptitudeconfigf7";
        }
        return "src_aptitudeconfig2f7";
    }

    /**
     * 供应商申请资审结果缓存key
     *
     * @param view
     * @return
     */
    public static String getAptitudeResultKey(IFormView view) {
        if (view.getEntityId().equals("src_aptitudeaudit")) {
            return "src_aptituderesult";
        }
        return "src_aptituderesult2";
    }

    /**
     * 供应商申请资审结果F7实体key
     *
     * @param view
     * @return
     */
    public static String getAptitudeResultF7Key(IFormView view) {
        if (view.getEntityId().equals("src_aptitudeaudit")) {
            return "src_aptituderesultf7";
        }
        return "src_aptituderesult2f7";
    }

    /**
     * 判断是否需要校验标包供应商数
     *
     * @param billObj
     * @return
     */
    public static boolean isNeedTenderSupNumVerify(DynamicObject billObj) {
        // Supplier types "1" and "2" on either aptitude bill skip the package supplier-count
        // check. Every other bill or type needs it.
        if ("src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) || "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())) {
            String suppliertype = billObj.getString("suppliertype");
            if ("1".equals(suppliertype) || "2".equals(suppliertype)) {
                return false;
            }
        }
        return true;
    }
}
