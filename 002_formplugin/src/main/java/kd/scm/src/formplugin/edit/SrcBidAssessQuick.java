/*
 * Restricts the choices offered by three reference fields on a quick score-editing form that is
 * opened under a parent view, whose primary key is used as the project id. registerListener
 * attaches this class as the before-selection listener for the package, supplier and purchase-list
 * fields, when they exist. beforeF7Select then narrows each selection list to data belonging to
 * the parent's project, reading the package list from the components of the project's purchase
 * list. Changes to the business, technical or other score are passed to every registered
 * ratio-validator extension.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.scm.src.formplugin.compext.SrcBidassessRatioValidator;

/**
 * 评审得分快速修改
 */
public class SrcBidAssessQuick extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is looked up separately and is optional; only the fields present on the
        // form get the listener.
        BasedataEdit packageEdit = (BasedataEdit) this.getControl("package");
        if (!Objects.isNull(packageEdit)) {
            packageEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierEdit = (BasedataEdit) this.getControl("supplier");
        if (!Objects.isNull(supplierEdit)) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit purListEdit = (BasedataEdit) this.getControl("purlist");
        if (!Objects.isNull(purListEdit)) {
            purListEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String keyName = beforeF7SelectEvent.getProperty().getName();
        // Without a parent view no project is known, so the selection list opens with no extra
        // filter.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        Object id = parentView.getModel().getDataEntity().getPkValue();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (keyName) {
            case "package":
                // If the project has a package named "ByItem", only that package can be selected;
                // otherwise, the package names found in the purchase-list components are allowed.
                DynamicObject obj = getPackage();
                if (null == obj) {
                    List<String> packageList = getPurListF7Data(id, "packagename");
                    QFilter qFilter = new QFilter("packagename", "in", packageList);
                    qFilter.and(new QFilter("project", "=", id));
                    listShowParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    QFilter qFilter = new QFilter("id", "=", obj.getPkValue());
                    listShowParameter.getListFilterParameter().setFilter(qFilter);
                }
                break;
            case "supplier":
                // The custom parameter asks the supplier list to show suppliers of any status; the
                // id filter below still limits which suppliers appear.
                listShowParameter.setCustomParam("setSupStatusShowAll", "true");
                int row = beforeF7SelectEvent.getRow();
                DynamicObject packageObj = (DynamicObject) this.getModel().getValue("package", row);
                List<Long> supplierIds = new ArrayList<>(16);
                // The suppliers are those invited for the row's package. If the row has no
                // package, the id list stays empty.
                if( null != packageObj){
                    supplierIds = SrcPurListUtil.getInviteSupplier(id, packageObj.getPkValue());
                }
                QFilter qFilter = new QFilter("id", "in", supplierIds);
                listShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "purlist":
                DynamicObject curRow = this.getModel().getEntryRowEntity("entryentity", beforeF7SelectEvent.getRow());
                QFilter purFilter = new QFilter("project", "=", id);
                // Allowed entries are the purchase-list entry ids found in the components,
                // compared as strings against "entryid".
                List<String> purList = getPurListF7Data(id, "purlist.id");
                purFilter.and(new QFilter("entryid", "in", purList));
                DynamicObject packageObject = curRow.getDynamicObject("package");
                Object packageId =  null;
                if(Objects.nonNull(packageObject)) {
                    packageId = packageObject.getPkValue();
                }
                // When the current row has no package, packageId stays null and the filter
                // compares the package with null.
                purFilter.and(new QFilter("package", "=", packageId));
                listShowParameter.getListFilterParameter().setFilter(purFilter);
                break;
            default:
                break;
        }
    }

    private DynamicObject getPackage() {
        String parentId = getModel().getDataEntity().getString("parentid");
        // Reads the project from this model's "parentid" text, while beforeF7Select uses the
        // parent view's key; the two are expected to match.
        QFilter projectFilter = new QFilter("project", "=", Long.parseLong(parentId));
        projectFilter.and("packagename", "in", "ByItem");
        return BusinessDataServiceHelper.loadSingle("src_packagef7","id",new QFilter[]{projectFilter});

    }

    private List<String> getPurListF7Data(Object projectId, String propertiesName){
        // Loads the purchase-list bill whose primary key equals the project id.
        DynamicObject purListObj = BusinessDataServiceHelper.loadSingle(
            projectId, "src_purlist");
        List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(purListObj);
        List<String> packageList = new ArrayList<>(16);
        for(String compKey : compKeys){
            // The "src_purlist_item" component is skipped; every other component listed in the
            // template entry contributes its entry rows.
            if(Objects.equals("src_purlist_item", compKey)){
                continue;
            }
            DynamicObject purListCompObj = TemplateUtil.getComponentData(
                purListObj.getPkValue(), "src_purlist", compKey);
            DynamicObjectCollection rows = purListCompObj.getDynamicObjectCollection("entryentity");
            // Values are made distinct within one component only, so the same package name from
            // two components appears twice in the result.
            List<String> list = rows.stream().map(row -> row.getString(propertiesName)).distinct()
                .collect(Collectors.toList());
            packageList.addAll(list);
        }
        return packageList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String key = evt.getProperty().getName();
        switch (key) {
            // Only these three score fields trigger the ratio check; other field changes are
            // ignored.
            case "bizscore":
            case "tecscore":
            case "othscore":
                this.verifyLargeRatio(this.getView(), evt);
                break;
            default:
                break;
        }
    }

    /**
     * 通过扩展插件校验得分比例
     */
    private void verifyLargeRatio(IFormView view, PropertyChangedArgs evt) {
        // Extensions are found by the validator class's simple name, and each one found is called
        // in turn with the same view and change event.
        List<SrcBidassessRatioValidator> validators = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(SrcBidassessRatioValidator.class.getSimpleName(), null);
        for (SrcBidassessRatioValidator validator : validators) {
            validator.verifyLargeRatio(view, evt);
        }
    }
}
