/*
 * After the form binds its data, this plugin works out a project ID and a source entity name,
 * writes the project into "projectf7", shows the close button only under the scoring-assist
 * parent, and hides supplier names. It then loads supplier attachments through extension plugins,
 * each looked up by a handler class's simple name and fed an ExtPluginContext. Bid-document
 * attachments load only when the document-type filter gives a non-empty set or the parallel-open
 * check passes, and that set also decides whether enrollment and quote attachments load. Last, it
 * may hide the "purlist" button and clears the changed flag.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsBidDocUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.attach.SrcQuoteBillAttachHandler;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.formplugin.compext.SrcBidDocParallelOpenVerify;
import kd.scm.src.formplugin.compext.SrcSupplierBidDocAttachHandler;
import kd.scm.src.formplugin.compext.SrcSupplierEnrollAttachHandler;

public class SrcBidAssessDocEdit extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        String entityName = null;
        // 项目ID优先取自定义参数，否则取父页面单据
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        // A project of 0 means the custom parameter gave no usable ID, so the ID and the entity
        // name come from the parent form's bound entity instead; with no parent there is nothing
        // to load.
        long projectId = PdsCommonUtils.object2Long(paramMap.get("project"));
        if (projectId == 0) {
            IFormView parentView = view.getParentView();
            if (parentView == null) {
                return;
            }
            projectId = SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity());
            entityName = parentView.getModel().getDataEntity().getDataEntityType().getName();
        } else {
            // The basetype picks the entity that the bid-document handler receives: "4" gives
            // src_aptitudeaudit, "7" gives src_aptitudeaudit2, and any other value, including the
            // empty default, gives src_scorertask.
            String baseType = PdsCommonUtils.object2String(paramMap.get("basetype"), "");
            if (baseType.equals("4")) {
                entityName = "src_aptitudeaudit";
            } else if (baseType.equals("7")) {
                entityName = "src_aptitudeaudit2";
            } else {
                entityName = "src_scorertask";
            }
        }
        // This must come before the filter lookup below, which reads the "projectf7" object back
        // from the data entity.
        this.getModel().setValue("projectf7", projectId);

        // 仅评分辅助页面显示关闭按钮
        if (this.getView().getParentView() != null && "src_scoreassist".equals(this.getView().getParentView().getEntityId())) {
            getView().setVisible(true, "close");
        } else {
            getView().setVisible(false, "close");
        }

        SrcBidOpenFacade.hideSupplierName(this.getView(), projectId);

        DynamicObject extFilterObj = PdsBidDocUtils.getDocFilterObj(getView(), this.getModel().getDataEntity().getDynamicObject("projectf7"));
        Set<String> docTypeSet = PdsBidDocUtils.getAllowDocTypeSet(extFilterObj);
        // A null or empty set counts as no filter, and every document type is then loaded.
        boolean isDocFilter = null != docTypeSet && docTypeSet.size() > 0;
        // Because of short-circuit evaluation, the parallel-open plugin runs only when there is no
        // filter; with a filter, loading goes ahead without that check.
        if (!isDocFilter && !this.isParallelOpenVerify()) {
            return;
        }

        this.loadBidDocAttach(entityName, projectId, this.getExcFields(), extFilterObj, docTypeSet);
        // Enrollment attachments load when there is no filter or when the filter names the
        // enrollment document type; the quote check below follows the same rule.
        if (!isDocFilter || docTypeSet.contains(BidDocTypeEnums.ENROLL_DOC.getValue())) {
            this.loadEnrollAttach(projectId, this.getExcFields());
        }
        if (!isDocFilter || docTypeSet.contains(BidDocTypeEnums.QUOTE_DOC.getValue())) {
            this.loadQuoteBillAttach();
        }
        setPurlistFieldVisible();

        // Clearing the flag keeps the values written while loading from marking the form as
        // modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * The doc-type set is passed as the component keys and may be null when no filter applies; the
     * handler reads the entity, the project, the excluded fields and the filter object from the
     * context.
     */
    private void loadBidDocAttach(String entityId, long projectId, Set<String> excludedFields, DynamicObject extFilterObj, Set<String> docTypeSet) {
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId(entityId);
        context.setView(this.getView());
        context.setProjectId(projectId);
        context.setExcludedFields(excludedFields);
        context.setCompKeys(docTypeSet);
        context.setExtFilterObj(extFilterObj);
        ExtPluginFactory.executeExtplugin(SrcSupplierBidDocAttachHandler.class.getSimpleName(), context, true);
    }

    private void loadEnrollAttach(long projectId, Set<String> excludedFields) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setProjectId(projectId);
        context.setExcludedFields(excludedFields);
        ExtPluginFactory.executeExtplugin(SrcSupplierEnrollAttachHandler.class.getSimpleName(), context, true);
    }

    private void loadQuoteBillAttach() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        ExtPluginFactory.executeExtplugin(SrcQuoteBillAttachHandler.class.getSimpleName(), context, true);
    }

    /**
     * The plugin reports its verdict through the context, so the result is read from the context
     * only after execution.
     */
    private boolean isParallelOpenVerify() {
        // 并行开标校验
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        ExtPluginFactory.executeExtplugin(SrcBidDocParallelOpenVerify.class.getSimpleName(), context, true);
        return context.isVerifyOk();
    }

    /**
     * Each call returns a new set holding "id" and "seq", which the attachment handlers receive as
     * fields to exclude.
     */
    public Set<String> getExcFields() {
        Set<String> excFields = new HashSet<String>();
        excFields.add("id");
        excFields.add("seq");
        return excFields;
    }

    // 隐藏采购清单按钮
    private void setPurlistFieldVisible() {
        // 先判断标包
        long projectId = getModel().getDataEntity().getLong("parentid");
        // The first query looks for package-style purchase-list rows that have a supplier and at
        // least one supplier attachment; a match keeps the button visible.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", ">", 0L);
        qfilters.and("purlistentry_supfj.fbasedataid", ">", 0L);
        if (QueryServiceHelper.exists("src_purlistf7", qfilters.toArray())) {
            return;
        }
        // 再判断非标
        qfilters = new QFilter("project", "=", projectId);
        qfilters.and("purlist", ">", 0L);
        qfilters.and("bidattach.fbasedataid", ">", 0L);
        if (QueryServiceHelper.exists("src_biddoctplf7", qfilters.toArray())) {
            return;
        }
        getView().setVisible(false, "purlist");
    }
}
