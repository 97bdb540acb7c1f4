/*
 * Limits which score tasks the user can pick for copying and clears the copy entry whenever the
 * selection changes. While data binds, it takes the project from the caller's custom parameters
 * and looks up score analysis records that the current user has scored. Those records are narrowed
 * to that project, if one is given, and to bills whose status is not "E". It stores the distinct
 * bill ids as a serialized filter in the page cache. When the scoretask picker opens, that cached
 * filter is restored and applied, so binding must run before any pick.
 */
package kd.scm.src.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 评分表复制 插件
 *
 */
public class SrcScoreCopyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Map<String, Object> paraMap = getView().getFormShowParameter().getCustomParams();
        Object projectId = paraMap.get("project");
        this.getModel().setValue("project", projectId);
        QFilter qFilter = new QFilter("scorer", "=", RequestContext.get().getCurrUserId())
                .and("scored", "=", "1");
        // With no project parameter, tasks from every project qualify; the id is parsed through
        // its string form.
        if (projectId != null) {
            qFilter.and("project.id", "=", Long.valueOf(projectId.toString()));
        }
        qFilter.and("billid.bizstatus", "!=", "E");

        DynamicObjectCollection rows = QueryServiceHelper.query("src_scoreanalyse", "billid.id", new QFilter[]{qFilter});
        // Several analysis rows can point at the same bill, so a set keeps each bill id once.
        Set<Long> taskSet = rows.stream().map(row -> row.getLong("billid.id")).collect(Collectors.toSet());
        QFilter taskFilter = new QFilter("id", "in", taskSet);
        // The filter goes into the page cache as a string because it is read back in a later,
        // separate picker event.
        getPageCache().put("query_qfilter", taskFilter.toSerializedString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "scoretask":
            case "ispackage":
            case "isindextype":
                // Changing any of these three fields clears the entry in the same way.
                setScoreCopyEntry();
                break;
            default:
                break;
        }
    }

    /**
     * 清空要复制的评分表分录
     */
    private void setScoreCopyEntry() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are deleted before the null check, so clearing scoretask also leaves the entry
        // empty.
        model.deleteEntryData("entryentity");
        DynamicObject taskObj = this.getModel().getDataEntity().getDynamicObject("scoretask");
        if (taskObj == null) {
            return;
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scoreTask = this.getControl("scoretask");
        // Without this registration beforeF7Select would not be called for the scoretask field.
        scoreTask.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String objectName = evt.getProperty().getName();
        if (StringUtils.equals(objectName, "scoretask")) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

            // Rebuilds the filter saved by beforeBindData and replaces the picker list's filter
            // with it.
            QFilter taskFilter = QFilter.fromSerializedString(getPageCache().get("query_qfilter"));
            showParameter.getListFilterParameter().setFilter(taskFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
    }

}
