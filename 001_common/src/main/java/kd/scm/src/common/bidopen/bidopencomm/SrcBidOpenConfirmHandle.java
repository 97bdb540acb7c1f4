/*
 * Confirms a bid opening for the sourcing project in the form view. Inside a new transaction it
 * opens the bid documents and, unless the key is qualification opening, the price list as well. It
 * then marks the matching package and supplier rows as opened, and any failure shows a tip and
 * rolls back. After commit it flags the opened packages when opening by supplier, pushes scoring
 * tasks unless scoring is manual (offline scoring still pushes), and recomputes the project status
 * and totals. It then reports the result and refreshes. The page cache keys "tecfilter",
 * "bizfilter", "aptfilter", "opkey" and "bizobject" must be filled before process runs.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * 开标操作事务处理
 */
public class SrcBidOpenConfirmHandle implements ISrcBidOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        bidOpenHadle(context);
    }

    /**
     * Only the transactional block can abort the method: a failure there returns early, so the
     * package flags, the task push, the status update and the success message run only after the
     * opening writes have committed.
     */
    protected void bidOpenHadle(SrcBidOpenContext context) {
        IFormView view = context.getView();
        boolean isNeedPushScoreTask = false;
        long projectId = PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue());
        Map<String, String> bidOpenNameMap = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity());
        String bidopen_open = bidOpenNameMap.get("src_bidopen_open");
        String bidopenpackage = bidOpenNameMap.get("src_bidopenpackage");
        boolean isOpenBySupplier = false;
        // Supplier mode is on only when the configured opening component is "src_supplier_open";
        // it decides whether rows are matched by supplier and whether opening order and package
        // ids are recorded.
        if (bidopen_open.equals("src_supplier_open")) {
            isOpenBySupplier = true;
        }
        // 供应商模式开标，对应的包ID集合，用于更新开标状态
        Set<Long> packageIds = new HashSet<>(16);
        long sourceFlowId = SrmCommonUtil.getPkValue(view.getModel().getDataEntity().getDynamicObject("srctype"));

        // The flow's "ismanualscoretask" parameter defaults to false when it is not set, so tasks
        // are pushed automatically unless the flow asks for manual scoring.
        boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(
                ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId , "ismanualscoretask", false, SrmCommonUtil.getPkValue(view.getModel().getDataEntity())));
        // 技术、商务、资审过滤条件
        QFilter tecFilter = QFilter.fromSerializedString((String) view.getPageCache().get("tecfilter"));
        QFilter bizFilter = QFilter.fromSerializedString((String) view.getPageCache().get("bizfilter"));
        QFilter aptFilter = QFilter.fromSerializedString((String) view.getPageCache().get("aptfilter"));
        // The opKey picks the opening kind: "aptopen", "tecopen", "bizopen" or "allopen", the same
        // keys the switch below maps to package flags.
        String opKey = ((String) view.getPageCache().get("opkey"));
        Map<String, Object> resultMap = null;
        StringBuilder msgSb = new StringBuilder();
        // requiresNew gives the opening its own transaction, so its writes commit or roll back on
        // their own, apart from any caller transaction; the handle ends it when the
        // try-with-resources block closes.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 开标（执行过程）
                resultMap = SrcBidOpenFacade.openBidDoc(opKey, tecFilter, bizFilter, aptFilter);
                // The result map must hold a Boolean under "succed"; a false value is turned into
                // an exception so the catch below shows the reason and rolls back.
                if (!((Boolean) resultMap.get("succed")).booleanValue()) {
                    msgSb.append(String.format(ResManager.loadKDString("开标未成功，原因：%1$s", "SrcBidOpenConfirmHandle_0", "scm-src-common", new Object[0]) , resultMap.get("message")));
                    throw new KDBizException(msgSb.toString());
                }
                isNeedPushScoreTask = true;
                // Qualification opening stops after the documents; every other key also opens the
                // price list using the business filter.
                if (!opKey.equals("aptopen")) {
                    resultMap = SrcBidOpenFacade.openPurlist(bizFilter);
                    if (!((Boolean) resultMap.get("succed")).booleanValue()) {
                        msgSb.append(String.format(ResManager.loadKDString("开标未成功，原因：%1$s", "SrcBidOpenConfirmHandle_0", "scm-src-common", new Object[0]) , resultMap.get("message")));
                        throw new KDBizException(msgSb.toString());
                    }
                }
                
                // 开标状态
                updateBidOpenStatus(context, bidopen_open, bidopenpackage, isOpenBySupplier, packageIds);
            } catch (Exception e) {
                // The tip shows the reason gathered in msgSb (the message thrown), else the
                // exception message. Rolling back undoes every write made in this block.
                if (msgSb.length() == 0) {
                    msgSb.append(e.getMessage());
                }
                view.showTipNotification(msgSb.toString());
                h.markRollback();
                return;
            }
        }
        // 包开标状态
        if (isOpenBySupplier && packageIds.size()>0) {
            switch (opKey) {
                // 资审开标
                case "aptopen":
                    SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isaptopen");
                    break;
                // 技术开标
                case "tecopen":
                    SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "istecopen");
                    break;
                // 商务开标
                case "bizopen":
                    SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isbizopen");
                    break;
                // 一起开标
                case "allopen":
                    SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isallopen");
                    break;
            }
        }
        
        // The push runs when scoring is not manual, or when it is manual but the project scores
        // offline; for example, manual=true with offline=false pushes nothing.
        if (isNeedPushScoreTask && (!isManualScoreTask || SrcBidOpenUtils.isOfflineScore(projectId))) {
            // 等于资格审核或开始资审时，单独走资审的推送评标任务
            if (opKey.equals("aptopen") || SrcBidOpenUtils.isAptitudeAudit2Open(view, opKey)) {
                SrcAptitudeUtils.pushScoreTask(view, Collections.emptyList());
            } else {
                // 开始下一步，与一起开标一致
                resultMap = SrcBidOpenFacade.pushScoreTask(view, view.getModel().getDataEntity(), "allopen",
                        Collections.emptyList(), opKey);
            }
        }

        SrcBidOpenFacade.setProjectOpenStatus(projectId);

        SrcBidOpenFacade.synthCalculate(view.getEntityId(), projectId);

        // resultMap holds the last result set, from the price-list opening, the document opening
        // or the task push; a missing "succed" counts as success, while false shows the returned
        // message in place of the success text.
        boolean isSucced = null == resultMap.get("succed") ? true : ((boolean) resultMap.get("succed"));
        if (isSucced) {
            view.showMessage(ResManager.loadKDString("开标成功。", "SrcBidOpenConfirmHandle_2", "scm-src-common", new Object[0]));
        } else {
            String message = PdsCommonUtils.object2String(resultMap.get("message"),"");
            view.showMessage(ResManager.loadKDString("开标及下达评标任务结果", "SrcBidOpenConfirmHandle_3", "scm-src-common", new Object[0]), message , MessageTypes.Default);
        }
        view.invokeOperation("refresh");

    }

    /**
     * Matches the cached package rows (page cache "bizobject") to rows loaded for the opening
     * component's bill, sets the open status that the opKey and the row's checked flags call for,
     * and saves every matched row in one call inside the caller's transaction. Nothing is changed
     * when the component is not found.
     */
    private void updateBidOpenStatus(SrcBidOpenContext context, String bidopen_open, String bidopenpackage,
            boolean isOpenBySupplier, Set<Long> packageIds) {

        DynamicObject compObj = SrcComponentUtil.getComponentObj(context.getView(), bidopen_open);
        if (compObj==null){
            return;
        }
        long billId = PdsCommonUtils.object2Long(compObj.getPkValue());

        String selectFields = DynamicObjectUtil.getSelectfields(bidopenpackage, false);
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load(bidopenpackage, selectFields,
                new QFilter[] {(new QFilter("billid", "=", billId))});

        // The cached rows are deserialized with the type of the first loaded row, so the bill must
        // have at least one package row.
        List<DynamicObject> packageList = new ArrayList<>(packageObjs.length);
        // 页面缓存中包对象集合
        Object[] tempObjs = DynamicObjectSerializeUtil
                .deserialize(context.getView().getPageCache().get("bizobject"), (packageObjs[0].getDynamicObjectType()));
        // 缓存中的包对象按包和供应商与数据库中的包对象关联
        for (Object tempObj : tempObjs) {
            DynamicObject obj = (DynamicObject) tempObj;
            long packId1 = SrmCommonUtil.getPkValue(obj.getDynamicObject("package"));
            long supId1 = getSupplierId(isOpenBySupplier, obj);
            for (DynamicObject packageObj : packageObjs) {
                long packId2 = SrmCommonUtil.getPkValue(packageObj.getDynamicObject("package"));
                long supId2 = getSupplierId(isOpenBySupplier, packageObj);
                // Outside supplier mode both supplier ids are 0, so rows match on package alone.
                if (packId1 != packId2 || supId1 != supId2) {
                    continue;
                }
                String opKey = context.getView().getPageCache().get("opkey");
                // A status is written only when the key covers that part and the cached row has it
                // checked; for example, "allopen" with istecopen true and isbizopen false updates
                // only the technical status.
                if ((opKey.equals("allopen") || opKey.equals("tecopen"))&& obj.getBoolean("istecopen")) {
                    // 供应商报价信息设为技术已开标
                    SrcBidOpenFacade.updateTecOpenStatus(packageObj);
                }
                if ((opKey.equals("allopen") || opKey.equals("bizopen")) && obj.getBoolean("isbizopen")) {
                    SrcBidOpenFacade.updateBizOpenStatus(packageObj);
                }
                if ( opKey.equals("aptopen") && obj.getBoolean("isaptopen")) {
                    SrcBidOpenFacade.updateAptOpenStatus(packageObj);
                }

                if (isOpenBySupplier) {
                    // 开标模式是跟供应商挂起的，开标时需要回写开标顺序
                    if (packageObj.getInt("rank") == 0) {
                        // A rank of 0 means the row has no opening order yet, so it takes the
                        // project's value from getMaxOpenRank; rows that already have a rank keep
                        // it.
                        packageObj.set("rank",
                                SrcBidOpenFacade.getMaxOpenRank(SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity())));
                    }

                    // These ids drive the package flag update that runs after the transaction
                    // commits.
                    packageIds.add(obj.getLong("package.id"));
                }
                packageList.add(packageObj);
            }
        }


        PdsCommonUtils.saveDynamicObjects(packageList);
    }

    /**
     * Returns 0 outside supplier mode, so supplier comparisons always match there.
     */
    private long getSupplierId(boolean isOpenBySupplier, DynamicObject obj) {
        long supplierId = 0L;
        if (isOpenBySupplier) {
            supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
        }
        return supplierId;
    }

}
