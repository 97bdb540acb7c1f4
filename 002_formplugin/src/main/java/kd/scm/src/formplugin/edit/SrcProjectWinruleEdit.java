/*
 * Backs a rule-setting page that opens inside a parent view, usually a sourcing project or a
 * decision form. Before binding, it caches this page's id on the parent and, under a project
 * parent, fills its fields from several places. These are the project's source type, the chosen
 * demand scene (only when the page was opened with custom parameter "isSceneChanged" = "1"), the
 * purchase list status and scheme defaults. While editing, the pickers for winrule, scheme and
 * purlist are filtered, and changes to rule fields clear decision totals or re-pick the default
 * scheme. On submit, the operation is cancelled when a rule that needs quantities meets a purchase
 * list whose quantity is zero.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.carryvalue.PdsCarryValueFacade;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.WinRuleEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.patternfilter.PatternFilterUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcDecisionUtil;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcProjectWinruleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same listener is attached to up to three basedata fields; each is wired only when
        // the control exists on the form, so layouts that lack one of them still load.
        BasedataEdit winruleEdit = this.getView().getControl("winrule");
        if (null != winruleEdit) {
            winruleEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit schemeEdit = this.getView().getControl("scheme");
        if (null != schemeEdit) {
            schemeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit purListEdit = this.getView().getControl("purlist");
        if (null != purListEdit) {
            purListEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate formOperate = (AbstractOperate) evt.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "submit" does any work here; "save" and any other key fall through with no check.
        switch (operateKey) {
            case "save":
                break;
            case "submit":
                // 清单数量及中标原则校验
                validatePurlistByWinRule(evt);
                break;
        }
    }

    /**
     * Forces winerqty to 1 only when the parent is src_project and its source type number is one
     * of the two sole-source negotiation values; any other parent, a missing source type or
     * another number leaves winerqty unchanged. Because beforeBindData calls this after the scene
     * values are copied, it overrides a scene-supplied winerqty.
     */
    private void setWinerQtyDefault() {
        IFormView paraneView = this.getView().getParentView();
        if (Objects.isNull(paraneView)) {
            return;
        }
        String entityId = paraneView.getEntityId();
        if (Objects.equals(entityId, "src_project")) {
            DynamicObject sourceType = paraneView.getModel().getDataEntity().getDynamicObject("sourcetype");
            if (Objects.nonNull(sourceType)) {
                Set<String> sourceTypeSet = PdsCommonUtils.buildSet(SourceTypeEnums.NEGOTIATE_SOLE.getValue(),
                        SourceTypeEnums.NEGOTIATE_SOLE2.getValue());
                if (sourceTypeSet.contains(sourceType.getString("number"))) {
                    this.getModel().setValue("winerqty", 1);
                }
            }
        }
    }

    /**
     * 校验中标原则与上游清单数量
     * 
     * @param beforeDoOperation
     */
    private void validatePurlistByWinRule(BeforeDoOperationEventArgs beforeDoOperation) {
        // Returns early if an earlier handler already cancelled the operation, so that handler's
        // message is not overwritten.
        if (beforeDoOperation.isCancel()) {
            return;
        }

        DynamicObject obj = getModel().getDataEntity();
        // The flag starts true and ends false when the win rule is one of the two package-lowest
        // rules, or when ruleassess is "2" or "3"; only then is the purchase-list quantity
        // checked. For example, ruleassess "2" with any win rule runs the check, and submit is
        // cancelled if SrcPurListUtil reports a zero quantity.
        boolean isValidateQty = true;
        DynamicObject winRule = obj.getDynamicObject("winrule");
        if (null != winRule) {
            String number = winRule.getString("number");
            if (WinRuleEnums.PACKAGE_AMOUNT_LOW.getValue().equals(number)
                    || WinRuleEnums.PACKAGE_AVERAGE_LOW.getValue().equals(number)) {
                isValidateQty = false;
            }
        }
        String ruleassess = obj.getString("ruleassess");
        if ("2".equals(ruleassess) || "3".equals(ruleassess)) {
            isValidateQty = false;
        }

        if (!isValidateQty) {
            if (SrcPurListUtil.purlistQtyIsZero(obj)) {
                beforeDoOperation.setCancel(true);
                beforeDoOperation.setCancelMessage(ResManager.loadKDString("中标原则/商务报价计算规则与数量不匹配，不允许提交，请填写采购清单数量。",
                        "SrcProjectWinruleEdit_0", "scm-src-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Chooses the filter by which of the three registered fields opened its picker.
        String key = evt.getProperty().getName();
        switch (key) {
            case "winrule":
                IFormView parentView = this.getView().getParentView();
                if (null != parentView) {
                    // The win-rule filter is built from the parent's data under the key "<this
                    // entity id>_winrule"; with no parent view, the picker opens unfiltered.
                    SchemeFilterUtils.setSchemeF7Filter(evt, parentView.getModel().getDataEntity(),
                            this.getView().getEntityId() + "_" + "winrule",
                            null);
                }
                break;
            case "scheme":
                QFilter schemeQFilter = PatternFilterUtils.getSchemeFilter(this.getView());
                ListShowParameter schemeShowParameter = (ListShowParameter) evt.getFormShowParameter();
                schemeShowParameter.getListFilterParameter().setFilter(schemeQFilter);
                // 排序
                String orderBy = "matchfield desc,priority,modifytime desc";
                schemeShowParameter.getListFilterParameter().setOrderBy(orderBy);
                break;
            case "purlist":
                DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Hides every purchase list already referenced by a row of entryentity, so the
                // same list cannot be picked twice. For example, rows pointing at ids 101 and 102
                // give the filter "id not in {101, 102}".
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "not in",
                        rows.stream().map(row -> row.getLong("purlist.id")).collect(Collectors.toSet())));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView projectview = this.getView().getParentView();
        if (projectview == null) {
            return;
        }
        // 缓存当前页面id
        SrcAppCache.put("winrulepageid", this.getView().getPageId(), projectview);
        if (!"src_project".equals(projectview.getEntityId())) {
            return;
        }
        IDataModel projectModel = projectview.getModel();
        // Order matters: the project's source type is copied first, then scene values may
        // overwrite sourcetype with the scene's purtype, and only after that are the purchase-list
        // status, winerqty default and scheme defaults applied.
        setSourceType(projectModel);

        Boolean isSceneChanged = isSceneChanged();
        if (isSceneChanged) {
            setDataFromScene(projectModel);
        }
        // 采购清单单据状态
        setPurlistStatus();
        // 中标人数默认值设置
        setWinerQtyDefault();
        SchemeFilterUtils.setSchemeDefaultValue(this.getView(),
                this.getView().getParentView().getModel().getDataEntity(),
                this.getView().getEntityId() + "_" + "winrule",
                "winrule", null);
        // The pattern-based scheme default is applied only while the parent project's billstatus
        // equals the staging code.
        if (Objects.equals(projectModel.getDataEntity().getString("billstatus"),
                SrcProjectEnum.STAGING.getCode())) {
            PatternFilterUtils.setSchemeDefaultValue(this.getView());
        }

        // 项目模板变更时向组件带出默认值
        if (PdsCompConfigUtil.parentIsProject(this.getView()) && PdsCompConfigUtil.isTemplateChanged(this.getView())) {
            List<String> defaultCompKeyList = new ArrayList<String>(1);
            defaultCompKeyList.add(this.getView().getEntityId());
            PdsCarryValueFacade.carryValueToComponent(this.getView().getParentView(), "srctype", defaultCompKeyList);
        }
    }

    /**
     * @Description 判断选择场景的内容是否改变
     * @return boolean
     */
    private boolean isSceneChanged() {
        // Returns true only when the custom parameter is exactly "1"; an absent or different value
        // yields false.
        Boolean isSceneChanged = Boolean.FALSE;
        String param = (String) this.getView().getFormShowParameter().getCustomParam("isSceneChanged");
        if (param != null && "1".equals(param)) {
            // true表示切换过场景
            isSceneChanged = Boolean.TRUE;
        }
        return isSceneChanged;
    }

    /**
     * @Description 设置采购清单状态
     * @return void
     */
    private void setPurlistStatus() {
        String billstatus = "";
        // 项目id
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlist", "id,billstatus",
                new QFilter[] { new QFilter("id", "=", projectId) });
        if (purlistObj != null) {
            billstatus = purlistObj.getString("billstatus");
        }
        this.getModel().setValue("purlistStatus", billstatus);
    }

    /**
     * @Description 根据场景带出内容
     * @return void
     */
    private void setDataFromScene(IDataModel projectModel) {
        DynamicObject newSceneObject = projectModel.getDataEntity().getDynamicObject("scene");
        if (newSceneObject == null) {
            return;
        }
        // Reads the demand scene chosen on the parent project; no scene chosen, or no matching
        // record, leaves every field untouched.
        DynamicObject sceneObj = QueryServiceHelper.queryOne("src_demandscene",
                "fid,range,purtype.id,winrule.id,winerqty,discardrule,skillper,businessper,ruleassess," +
                        "aftertalkrule,compreper,talkrule,solereason,orderrule,otherwinrule,otherreason,remark",
                new QFilter[] { new QFilter("id", "=", newSceneObject.getPkValue()) });
        if (sceneObj == null) {
            return;
        }
        IDataModel winruleModel = this.getModel();
        // Some scene fields map to differently named fields here: purtype.id→sourcetype,
        // skillper→ratio_tec, businessper→ratio_biz, compreper→ratio_oth and
        // otherreason→reasonremark.
        winruleModel.setValue("sourcetype", sceneObj.get("purtype.id"));
        winruleModel.setValue("ruleassess", sceneObj.get("ruleassess"));
        winruleModel.setValue("aftertalkrule",
                sceneObj.get("aftertalkrule"));
        winruleModel.setValue("winrule", sceneObj.get("winrule.id"));
        winruleModel.setValue("winerqty", sceneObj.get("winerqty"));
        winruleModel.setValue("discardrule",
                sceneObj.get("discardrule"));
        winruleModel.setValue("ratio_tec", sceneObj.get("skillper"));
        winruleModel.setValue("ratio_biz", sceneObj.get("businessper"));
        winruleModel.setValue("ratio_oth", sceneObj.get("compreper"));

        winruleModel.setValue("solereason", sceneObj.get("solereason"));
        winruleModel.setValue("orderrule", sceneObj.get("orderrule"));
        winruleModel.setValue("otherwinrule",
                sceneObj.get("otherwinrule"));
        winruleModel.setValue("reasonremark",
                sceneObj.get("otherreason"));
        winruleModel.setValue("remark", sceneObj.get("remark"));
    }

    /**
     * @Description 采购类型赋值
     * @return void
     */
    private void setSourceType(IDataModel projectModel) {
        // The value is copied only when the project has a source type, so a blank project value
        // never clears this page's field.
        if (projectModel.getValue("sourcetype") != null) {
            this.getModel().setValue("sourcetype",
                    projectModel.getDataEntity().get("sourcetype" + ".id"));
        }
    }

    /**
     * 监听值变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "ratiotype":
            case "winerqty":
            case "scheme":
                clearSumTaxAmount(this.getView());
                break;
            // With no break, "winrule" falls through into "ruleassess": a win-rule change both
            // clears the decision totals and re-applies the default scheme, while a ruleassess
            // change only re-applies the scheme.
            case "winrule":
                clearSumTaxAmount(this.getView());
            case "ruleassess":
                PatternFilterUtils.setSchemeDefaultValue(this.getView());
                break;
            default:
                break;
        }
    }

    private void clearSumTaxAmount(IFormView view) {

        IFormView parentView = view.getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        // Totals are cleared only when this page sits inside a src_decision form; any other
        // parent, or none, leaves them unchanged.
        if (Objects.equals(parentView.getEntityId(), "src_decision")) {
            SrcDecisionUtil.clearSumTaxAmount(view);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().getParentView();

        // 根据参数控制综合权重比字段是否显示
        Object isratio_othObj = ParamUtil.getParamObj("0DUM2+6E41IA", "isratio_oth");
        // ratio_oth is shown only when the parameter returns a non-null true; null or false hides
        // it.
        if (Objects.nonNull(isratio_othObj) && (boolean) isratio_othObj) {
            this.getView().setVisible(Boolean.TRUE, "ratio_oth");
        } else {
            this.getView().setVisible(Boolean.FALSE, "ratio_oth");
        }
    }
}
