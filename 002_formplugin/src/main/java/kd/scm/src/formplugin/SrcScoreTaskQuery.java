/*
 * Collects the filter criteria for a scoring-task query and hands them back to the view that
 * opened this dialog. The criteria are a date range, project, package, supplier, purchasing org,
 * score status, bill number and month count. They are copied into a score context built from the
 * parent view, returned to that view, and the dialog then closes. A direct open with a "project"
 * parameter submits at once, while the "confirm" operation checks the dates first, and both paths
 * end in confirm(). The project, package and org pickers are narrowed to data linked to the parent
 * view's scorer.
 */
package kd.scm.src.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsProjectIdUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

public class SrcScoreTaskQuery extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Sets default dates and, when a project is passed in, selects it and submits at once without
     * waiting for the user.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // The start date is left open, and the end date defaults to 30 days from the current
        // server time, so a direct submit always has an end date.
        getModel().setValue("datefrom", null);
        getModel().setValue("dateto", SrcDateUtils.getDateByOffsetDay(TimeServiceHelper.now(),30));

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        if (customParams == null) {
            return;
        }
        if(!customParams.containsKey("project")){
            return;
        }

        Object projectId = customParams.get("project");
        // A Long is taken as the project id as is; any other value is read as a bill number and
        // looked up in src_projectf7.
        if(projectId instanceof Long){
            getModel().setValue("project",projectId);
        }else{
            QFilter[] filters = {new QFilter("billno", "=", projectId.toString())};
            DynamicObject project = BusinessDataServiceHelper.loadSingle("src_projectf7", "id", filters);
            // If no project has that bill number, the project stays empty and the auto-submit
            // below does not run.
            if (project != null) {
                getModel().setValue("project",project.getLong("id"));
            }
        }
        // This calls confirm() directly, so it skips the date checks in beforeDoOperation; the
        // defaults above leave the end date set.
        if(getModel().getDataEntity().getDynamicObject("project")!=null){
            confirm();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only "confirm" is handled; any other operation passes through untouched.
        switch (operateKey) {
            case "confirm":
                boolean isSucced = true;
                StringBuilder sb = new StringBuilder();
                Date dateFrom = this.getModel().getDataEntity().getDate("datefrom");
                Date dateTo = this.getModel().getDataEntity().getDate("dateto");
                // A missing start date is allowed, but a missing end date is not; both messages
                // can add up into a single tip.
                if(dateTo==null){
                    isSucced=false;
                    sb=sb.append(ResManager.loadKDString("评估日期至 不能为空。", "SrcScoreTaskQuery_0", "scm-src-formplugin", new Object[0]));
                }
                // Example: from the 10th to the 5th fails, and from the 10th to the 10th passes,
                // because after() is strict.
                if(dateFrom!=null&&dateTo!=null&&dateFrom.after(dateTo)){
                    isSucced=false;
                    sb=sb.append(ResManager.loadKDString("评估日期从 不能晚于 评估日期至。", "SrcScoreTaskQuery_1", "scm-src-formplugin", new Object[0]));
                }
                if(!isSucced) {
                    this.getView().showTipNotification(sb.toString());
                    // Cancelling stops the framework from running the operation after the tip is
                    // shown.
                    args.setCancel(true);
                    return;
                }
                confirm();
                break;
            default:
        }
    }

    /**
     * Walks every property of the form's entity and copies only the names it knows into the
     * context, ignoring the rest. Reference fields are stored as primary keys, with 0L when empty,
     * and text fields are stored as null when empty. It then returns the context to the parent and
     * closes the view.
     */
    private void confirm() {
        // The context comes from the parent view, so this needs the dialog to have been opened
        // from another view.
        SrcScoreContext context = SrcScoreFacade.createScoreContext(getView().getParentView());
        DataEntityPropertyCollection propertiesentity = this.getModel().getDataEntity().getDataEntityType().getProperties();
        for (IDataEntityProperty iDataEntityProperty : propertiesentity) {
            String nameKey = iDataEntityProperty.getName();
            Object object = this.getModel().getValue(nameKey);
            switch (nameKey) {
                case "datefrom":
                    context.setDateFrom(object == null ? null : (Date) object);
                    break;
                case "dateto":
                    context.setDateTo(object == null ? null : (Date) object);
                    break;
                case "project":
                    context.setProjectId(object == null ? 0L : SrmCommonUtil.getPkValue(((DynamicObject) object)));
                    break;
                case "package":
                    context.setPackageId(object == null ? 0L : SrmCommonUtil.getPkValue(((DynamicObject) object)));
                    break;
                case "supplier":
                    context.setSupplierId(object == null ? 0L : SrmCommonUtil.getPkValue(((DynamicObject) object)));
                    break;
                case "org":
                    context.setPurOrgId(object == null ? 0L : SrmCommonUtil.getPkValue(((DynamicObject) object)));
                    break;
                case "scorestatus":
                    context.setScoreStatus(object == null ? null : object.toString());
                    break;
                case "billno":
                    context.setBillNo(object == null ? null : object.toString());
                    break;
                case "monthnum":
                    context.setMonthnum(Integer.parseInt(object.toString()));
                    break;
                default:
            }
        }
        // The data is returned before close() so the parent receives the context when the dialog
        // shuts.
        getView().returnDataToParent(context);
        getView().close();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit projectControl = this.getControl("project");
        if (null != projectControl) {
            projectControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit packageControl = this.getControl("package");
        if (null != packageControl) {
            packageControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit orgControl = this.getControl("org");
        if (null != orgControl) {
            orgControl.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String proName = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        IFormView parentView = getView().getParentView();
        // With no parent view there is no scorer to filter by, so the picker opens with its normal
        // list.
        if (Objects.isNull(parentView)) {
            return;
        }
        switch (proName) {
            case "project":
                // 只能看到自己的评分任务的项目
                QFilter projectFilter = getProjectFilter();
                showParameter.getListFilterParameter().setFilter(projectFilter);
                break;
            case "package":
                // The package list is limited to the project currently chosen on this form, so a
                // project must be picked first to see that project's packages.
                QFilter pacakgeFilter = new QFilter("project", "=", getModel().getDataEntity().getLong("project.id"));
                showParameter.getListFilterParameter().setFilter(pacakgeFilter);
                break;
            case "org":
                // 只看自己评分任务下的采购组织
                QFilter purOrgFilter = new QFilter("id", "in", SrcScoreFacade.getScorerPurOrgIds(parentView));
                showParameter.getListFilterParameter().setFilter(purOrgFilter);
                break;
            default:
        }
    }

    /**
     * Starts from the scorer's project ids and, when the score status is "0" or "1", keeps only
     * those also returned for that status. An empty status counts as "0"; any other status keeps
     * the full scorer set. Example: a scorer set of {1,2,3} and a status set of {2,3,4} give a
     * filter on {2,3}.
     */
    public QFilter getProjectFilter() {
        Set<Long> projectIds = SrcScoreFacade.getScorerProjectIds(getView().getParentView());
        String scoreStatus = PdsCommonUtils.object2String(this.getModel().getValue("scorestatus"), "0");
        if ("0".equals(scoreStatus) || "1".equals(scoreStatus)) {
            Set<Long> unScoreProjectIds = PdsProjectIdUtils.getAllMyScoreProjectIds(scoreStatus);
            projectIds.retainAll(unScoreProjectIds);
        }
        return new QFilter("id", "in", projectIds);
    }
}
