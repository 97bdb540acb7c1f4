/*
 * Fills the entryentity grid with supplier bid document rows from src_biddoctplf7 that have at
 * least one attachment. loadBidDocAttach builds the filter in one of two ways: from the component
 * keys on the context, or through getBidDocFilter. getBidDocFilter starts from a filter another
 * extension plugin may supply and then narrows it by document type, by the current user's packages
 * and by parallel bid-opening rules. getPackageSet supplies the package ids used for scorer tasks.
 */
package kd.scm.src.formplugin.compext;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * 加载供应商投标文件附件
 *
 */
public class SrcSupplierBidDocAttachHandler implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        loadBidDocAttach(context);
    }

    private void loadBidDocAttach(ExtPluginContext context) {
        QFilter bidDocFilter = null;
        // When component keys are given, they choose the document types directly; the entry status
        // C condition is added only when the extension filter object has isopencontrol set.
        if (null != context.getCompKeys() && context.getCompKeys().size() > 0) {
            bidDocFilter = new QFilter("project", "=", context.getProjectId());
            if (null != context.getExtFilterObj() && context.getExtFilterObj().getBoolean("isopencontrol")) {
                bidDocFilter.and("entrystatus", "=", "C");
            }
            bidDocFilter.and("packfiletype", "in", context.getCompKeys());
        } else {
            bidDocFilter = getBidDocFilter(context);
        }
        // This applies to both branches: rows without any attachment are excluded.
        bidDocFilter.and("bidattach.fbasedataid", ">", 0L);
        // Rows are sorted by the order string registered as orderby003.
        String orderBy = PdsOrderByUtils.getOrderByString("orderby003");
        TemplateUtil.loadCompEntryData(context.getView(), "src_biddoctplf7", bidDocFilter, 
                context.getExcludedFields(), "entryentity", orderBy, false);
    }
    
    private QFilter getBidDocFilter(ExtPluginContext context) {
        QFilter bidDocFilter = getBaseBidDocFilter(context);

        // basetype comes from the parent view's custom parameters and is tested with
        // isEqualOrContain, against 4 here and against 2 further down.
        Object baseTypeObj = PdsCommonUtils.getCustomParamValue(context.getView().getParentView(), "basetype");
        if ("src_aptitudeaudit".equals(context.getEntityId()) // 资质审核
                || PdsCommonUtils.isEqualOrContain(baseTypeObj, "4")) {
            

            // Qualification review, or a basetype matching 4, shows only qualification and
            // enrollment documents, added as one OR group.
            QFilter typeFilter = new QFilter("packfiletype", "=", BidDocTypeEnums.APT_DOC.getValue());
            typeFilter.or("packfiletype", "=", BidDocTypeEnums.ENROLL_DOC.getValue());
            bidDocFilter.and(typeFilter);
        } else if (StringUtils.equals(context.getEntityId(), "src_scorertask")
                && "2".equals(SrcComponentUtil.getManagetype(context.getView()))){
            // In scorer tasks with manage type 2, documents are limited to the packages returned
            // by getPackageSet for the current user.
            bidDocFilter = bidDocFilter.and("package.id", "in", getPackageSet());
        }

        // 并行开标控制
        DynamicObject billObj = context.getView().getParentView().getModel().getDataEntity();
        // From the score assist form, the bill is loaded instead of taken from the parent view:
        // src_compare when basetype matches 2, otherwise src_bidassess, found by the id held in
        // the project custom parameter and reading only opentype and projectf7.
        if ("src_scoreassist".equals(context.getView().getParentView().getEntityId())) {
            String entityName = "src_bidassess";
            if (PdsCommonUtils.isEqualOrContain(baseTypeObj, "2")) {
                entityName = "src_compare";
            }
            long projectId = PdsCommonUtils.object2Long(PdsCommonUtils.getCustomParamValue(context.getView(), "project"));
            billObj = BusinessDataServiceHelper.loadSingle(entityName, "opentype,projectf7", 
                    new QFilter[]{new QFilter("id","=",projectId)});
        }
        
        // Technical parallel opening hides business documents and business parallel opening shows
        // only them; otherwise, when index-type control is needed, src_bidassess hides business
        // documents, src_compare shows only them, and any other entity adds no type condition.
        if (SrcBidAssessUtils.isParallelOpenTec(billObj)) {
            bidDocFilter.and("packfiletype", "!=", BidDocTypeEnums.BIZ_DOC.getValue());
        } else if (SrcBidAssessUtils.isParallelOpenBiz(billObj)) {
            bidDocFilter.and("packfiletype", "=", BidDocTypeEnums.BIZ_DOC.getValue());
        } else if (SrcBidAssessUtils.isNeedIndexTypeControl(billObj)) { // 非并行开标
            if ("src_bidassess".equals(billObj.getDataEntityType().getName())) {
                bidDocFilter.and("packfiletype", "!=", BidDocTypeEnums.BIZ_DOC.getValue());
            } else if ("src_compare".equals(billObj.getDataEntityType().getName())) {
                bidDocFilter.and("packfiletype", "=", BidDocTypeEnums.BIZ_DOC.getValue());
            }
        }
        return bidDocFilter;
    }

    private Set<Long> getPackageSet() {
        // The scorer, creator and status conditions are combined in call order, and tasks whose
        // bill status is E are left out.
        QFilter qFilter = new QFilter("scorer", "=", RequestContext.get().getCurrUserId());
        qFilter.or("billid.creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and("billid.bizstatus", "!=", "E");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_scoretask_scorerf7", "package.id", new QFilter[] {qFilter});
        return rows.stream().map(row -> row.getLong("package.id")).collect(Collectors.toSet());
    }

    private QFilter getBaseBidDocFilter(ExtPluginContext context) {
        // The filter handler extension runs first and may place its own filter on the context; if
        // it does, that filter is used as it is, otherwise the default requires this project and
        // entry status C.
        ExtPluginFactory.executeExtplugin(SrcSupplierBidDocFilterHandler.class.getSimpleName(),context, true);
        if (null != context.getQfilters()) {
            return context.getQfilters();
        } else {
            QFilter bidDocFilter = new QFilter("project", "=", context.getProjectId());

            bidDocFilter.and("entrystatus", "=", "C");
           
            return bidDocFilter;
        }
    }
    
    
}
