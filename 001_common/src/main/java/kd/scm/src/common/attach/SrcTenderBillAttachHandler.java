/*
 * Returns attachments from tnd_tenderbill records of the project given as the context's bill id,
 * limited to billstatus at or above the audit value. The list is sorted by name and labelled with
 * a localized tender-bill attachment type.
 */
package kd.scm.src.common.attach;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.attach.IPdsAttachHandler;
import kd.scm.pds.common.attach.PdsAttachContext;

/**
 * 投标单附件处理器
 */
public class SrcTenderBillAttachHandler implements IPdsAttachHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public List<Map<String, Object>> getAttachments(PdsAttachContext context) {
        QFilter qfilters = new QFilter("project", QCP.equals, context.getBillId());
        qfilters.and("billstatus", QCP.large_equals, BillStatusEnum.AUDIT.getVal());
        List<Map<String, Object>> attachs = AttachmentUtils.getBillAttachment("tnd_tenderbill", qfilters,
                "attachmentpanel");
        // Returns null, not an empty list, when nothing matches, so the sort and labelling steps
        // never run on an empty result.
        if (null == attachs || attachs.size() == 0) {
            return null;
        }
        AttachmentUtils.sortAttachment(attachs, "name");
        AttachmentUtils.setAttachmentType(attachs, ResManager.loadKDString("投标单附件", "SrcTenderBillAttachHandler_0",
                "scm-src-common", new Object[0]));

        return attachs;
    }
}
