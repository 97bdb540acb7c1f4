/*
 * Turns each enrolled supplier into a supplier-invite record, then saves the enrollments and the
 * invites together. The work runs only when the context is set to auto-publish and no earlier step
 * has failed. PdsEnrollContext carries all shared state: it supplies the enrolled suppliers, the
 * project id and the bill object, and it receives the invite list, the success flag and the
 * message. createSelectSupplier must run before saveSupplierObjs, because the save needs the
 * invite list that the first step puts on the context. After saving, both lists on the context are
 * replaced with copies reloaded by id.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcSelectSupplierHandler implements IPdsEnrollHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsEnrollContext context) {
        // A context that an earlier handler has already marked as failed is left as it is, so
        // nothing is created or saved.
        if (context.isAutoPublish() && context.isSucced()) {
            createSelectSupplier(context);
            // 保存供应商报名和邀请供应商信息
            saveSupplierObjs(context);
        }
    }

    /**
     * 创建邀请供应商
     *
     * @param context
     */
    protected void createSelectSupplier(PdsEnrollContext context) {
        List<DynamicObject> selectSupplierList = new ArrayList<>(16);
        
        // Numbering continues after the invites already stored for the project, so 3 existing rows
        // make the first new invite 4.
        int indexSeq = getIndexSeq(context);
        for (DynamicObject enrollSupplier : context.getEnrollSupplierList()) {
            // One invite is created for each enrollment row, and it carries that row's package id
            // converted to a long.
            DynamicObject supplierObj = SupplierUtil.createSupplierObj("src_supplierinvite", context, indexSeq,
                    PdsCommonUtils.object2Long(enrollSupplier.get("package_id")));
            // The name is read from the bill object rather than from the enrollment row, so each
            // invite in this loop gets the same supplier name.
            supplierObj.set("supname", context.getBillObj().getString("supplier.name"));
            supplierObj.set("isconfirm", "1");
            supplierObj.set("isinvite", "1");
            supplierObj.set("note",
                    ResManager.loadKDString("系统自动推荐入围", "SrcSelectSupplierHandler_0", "scm-src-opplugin"));
            selectSupplierList.add(supplierObj);
            // Sequence numbers go up by one for each invite, so 3 enrollments starting at 4 get 4,
            // 5 and 6.
            indexSeq++;
        }
        // Replaces any invite list already on the context with the list built here.
        context.setSelectSupplierList(selectSupplierList);
    }
    
    /**
     * 获取序号
     * @param context
     * @return
     */
    private int getIndexSeq(PdsEnrollContext context) {
    	// Stays 1 when the query returns null or no rows, which means the project has no stored
    	// invites yet.
    	int indexSeq = 1;
    	
        QFilter projectFilter = new QFilter("billid", "=", context.getProjectId());
        DynamicObjectCollection rows = QueryServiceHelper.query("src_supplierinvite",
                "id", projectFilter.toArray());
        if (null != rows && rows.size() > 0) {
        	// The next number comes from the row count: 5 stored rows give 6.
        	indexSeq = rows.size() + 1;
        }
        
        return indexSeq;
    }

    /**
     * 保存供应商对象，同时重新获取
     *
     * @param context
     */
    private void saveSupplierObjs(PdsEnrollContext context) {
        // If either list is null or empty, the context is marked failed and the method returns
        // before any transaction opens, so neither list is saved.
        if (null == context.getEnrollSupplierList() || context.getEnrollSupplierList().size() == 0
                || null == context.getSelectSupplierList() || context.getSelectSupplierList().size() == 0) {
            context.setSucced(false);
            String message = "EnrollSupplierList is null or SelectSupplierList is null";
            context.setMessage(message);
            BizLog.log("supplier enroll--" + message + "--" + this.getClass().getName());
            return;
        }

        // Both saves share one transaction; the try-with-resources block closes the handle once
        // the block ends.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 保存供应商报名单
                PdsCommonUtils.saveDynamicObjects(context.getEnrollSupplierList());
                // 重新赋值到context中
                Set<Long> enrollEntryIds = context.getEnrollSupplierList().stream().map(e -> e.getLong("id"))
                        .collect(Collectors.toSet());
                // Ids are read after saving the enrollments, and the reloaded records replace the
                // in-memory list so later handlers see the stored state.
                List<DynamicObject> enrollSupplierList = SupplierUtil.reloadSupplierList("src_enrollsupplier", enrollEntryIds);
                context.setEnrollSupplierList(enrollSupplierList);
                // 保存供应商邀请信息
                PdsCommonUtils.saveDynamicObjects(context.getSelectSupplierList());
                // The invites are saved in the same transaction, and their ids are collected the
                // same way for reloading.
                Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
                        .collect(Collectors.toSet());
                List<DynamicObject> selectSupplierList = SupplierUtil.reloadSupplierList("src_supplierinvite", selectEntryIds);
                // 重新赋值到context中
                context.setSelectSupplierList(selectSupplierList);
            } catch (Exception e) {
                context.setSucced(false);
                String message = e.getMessage();
                context.setMessage(message);
                BizLog.log("supplier enroll--" + message + "--" + this.getClass().getName());
                // Marking rollback undoes both saves, and the failure is also recorded on the
                // context before the wrapped stack trace is thrown.
                txHandle.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }
}
