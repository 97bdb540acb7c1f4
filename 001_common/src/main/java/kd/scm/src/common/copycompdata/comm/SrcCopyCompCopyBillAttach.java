/*
 * Copies every attachment record bound to the source bill into new attachment records bound to the
 * target bill, as one extension-plugin step.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * @description：复制单据附件面板的附件到目标单据
 */
public class SrcCopyCompCopyBillAttach implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject sourceObj = context.getSourceObj();
        DynamicObject targetObj = context.getTargetObj();
        // Attachments are matched by the source's entity name and primary key, so the source must
        // already carry its key.
        QFilter qfilters = new QFilter("fbilltype", "=", sourceObj.getDataEntityType().getName());
        qfilters.and("finterid", "=", sourceObj.getPkValue());
        // Ids are loaded first and then the full objects by id, so every property is available to
        // copy.
        Object[] attachPks = Arrays.stream(BusinessDataServiceHelper.load("bos_attachment", "id", qfilters.toArray()))
                .map(DynamicObject::getPkValue).toArray();
        for (DynamicObject attach : BusinessDataServiceHelper.load(attachPks, EntityMetadataCache.getDataEntityType("bos_attachment"))) {
            DynamicObject newAttach = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            // Copies all properties first; the id and the binding fields are overridden below.
            DynamicObjectUtil.getDynamicAllProperties(attach).forEach(p -> newAttach.set(p, attach.get(p)));
            // Resetting the id to 0 keeps the copy from reusing the source attachment's key.
            newAttach.set("id", 0L);
            newAttach.set("fbilltype", targetObj.getDataEntityType().getName());
            newAttach.set("finterid", targetObj.getPkValue());
            // Each copy is saved on its own, with one save call per attachment.
            SaveServiceHelper.save(new DynamicObject[] {newAttach});
        }
    }
}
