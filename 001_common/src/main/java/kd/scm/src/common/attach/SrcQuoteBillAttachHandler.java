/*
 * Collects attachments from tnd_quotebill records of one project whose billstatus is at or above
 * the audit value, sorts them by name and tags them with a localized type label. getAttachments
 * takes the project id from the context's bill id. process runs as an extension plugin: it reads
 * that id from the page's projectf7 field and binds any result to the page's attachmentpanel
 * control.
 */
package kd.scm.src.common.attach;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.attach.IPdsAttachHandler;
import kd.scm.pds.common.attach.PdsAttachContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 报价单附件处理器；作为扩展插件时，把页面项目(projectf7)的报价单附件显示在页面的附件面板
 */
public class SrcQuoteBillAttachHandler implements IPdsAttachHandler, IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public List<Map<String, Object>> getAttachments(PdsAttachContext context) {
        QFilter qfilters = new QFilter("project", QCP.equals, context.getBillId());
        // large_equals keeps only bills whose billstatus compares at or above
        // BillStatusEnum.AUDIT's value.
        qfilters.and("billstatus", QCP.large_equals, BillStatusEnum.AUDIT.getVal());
        List<Map<String, Object>> attachs = AttachmentUtils.getBillAttachment("tnd_quotebill", qfilters,
                "attachmentpanel");
        // An empty result becomes null rather than an empty list, so every caller, process
        // included, must check for null.
        if (null == attachs || attachs.size() == 0) {
            return null;
        }
        AttachmentUtils.sortAttachment(attachs, "name");
        AttachmentUtils.setAttachmentType(attachs, ResManager.loadKDString("报价单附件", "SrcQuoteBillAttachHandler_0",
                "scm-src-common", new Object[0]));

        return attachs;
    }

    @Override
    public void process(ExtPluginContext context) {
        PdsAttachContext attachContext = new PdsAttachContext();
        attachContext.setBillId(context.getView().getModel().getDataEntity().getLong("projectf7.id"));
        List<Map<String, Object>> attachs = getAttachments(attachContext);
        // With no attachments, bindData is skipped entirely, so the panel is not rebound to an
        // empty list.
        if (null != attachs) {
            AttachmentPanel attachmentPanel = context.getView().getControl("attachmentpanel");
            attachmentPanel.bindData(attachs);
        }
    }
}
