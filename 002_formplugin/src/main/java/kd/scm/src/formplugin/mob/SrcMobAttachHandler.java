/*
 * Fills the attachment panel of a mobile bill page. initContext and getData do nothing, so all the
 * work happens in setData, which picks the first non-empty attachment source and hides the panel
 * when every source is empty.
 */
package kd.scm.src.formplugin.mob;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;

public class SrcMobAttachHandler implements IPdsMobDataHandler, UploadListener {
    private static final long serialVersionUID = -7273823212019150450L;

    @Override
    public void initContext(PdsMobDataContext context) {
    }

    @Override
    public void getData(PdsMobDataContext context) {
    }

    @Override
    public void setData(PdsMobDataContext context) {
        AttachmentPanel attachmentPanel = context.getView().getControl("attachmentpanel");
        long billId = SrmCommonUtil.getPkValue(context.getBillObj());
        // A primary key of 0 stops here, and the panel is left as it is, neither bound nor hidden.
        if (billId == 0) {
            return;
        }
        String entityName = context.getView().getEntityId();        
        // Lookup order: the archive scheme first, then the entity's "_mov_attach" panel, then its
        // "_attach" panel. For the entity "src_project" these are "src_project_mov_attach" and
        // "src_project_attach".
        List<Map<String, Object>> allAttachs = AttachmentUtils.getAttachmentsByArchiveScheme(context.getView(),context.getBillObj());
        if(null == allAttachs || allAttachs.size() == 0) {        	
        	allAttachs = AttachmentUtils.getAttachments(context.getView(), billId, entityName + "_mov_attach");
            if (null == allAttachs || allAttachs.size() == 0) {
                allAttachs = AttachmentUtils.getAttachments(context.getView(), billId, entityName + "_attach");
            }        	
        }
        // The panel is hidden only when all three lookups come back null or empty.
        if (allAttachs == null || allAttachs.size() == 0) {
            context.getView().setVisible(false, "attachmentpanel");
        } else {
            attachmentPanel.bindData(allAttachs);
        }
    }

}
