/*
 * Runs the summary-assessment configuration page that is opened from a parent bill. Before
 * binding, and only when the parent is a bill rather than a bos_list page, it caches the parent
 * view, hides the ratio fields for sell-off sourcing, and chooses the assessment scheme. For a
 * blank or sole-source sourcing type it sets a fixed default scheme. For other types it builds a
 * scheme filter and stores it in the page cache. beforeF7Select reads that cached filter to limit
 * and order the scheme lookups, and the package and negotiation-scheme lookups get their own
 * filters. Operations open the chosen scheme, save before calculating, and block a submit when
 * rule "2" lacks a top-supplier count; setMustInput keeps the topsupplier required flag in step
 * with negotiaterule.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.patternfilter.PatternFilterUtils;
import kd.scm.src.common.util.SrcAppCache;

/**
 * 汇总评审配置编辑页
 */
public class SrcCompareConfigEdit extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置其它比例
        PdsCommonUtils.isEnableOthRatio(this.getView(), "ratio_oth");
        // The scheme, rule and topsupplier values written during beforeBindData would otherwise
        // leave the model marked as changed when the user has edited nothing.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        // When opened from a list page, none of the parent-bill defaults below are applied.
        if ("bos_list".equals(parentView.getEntityId())) {
            return;
        }
        SrcAppCache.put("src_compare_config", this.getView().getPageId(), parentView);

        setRatioVisable();

        // A blank sourcing type number takes the same fixed-scheme branch as the sole-source
        // types.
        String sourceType = parentView.getModel().getDataEntity().getString("sourcetype.number");
        Set<String> sourceTypeSet = PdsCommonUtils.buildSet(SourceTypeEnums.NEGOTIATE_SOLE.getValue(), SourceTypeEnums.NEGOTIATE_SOLE2.getValue());


        // 无寻源方式或为单一来源谈判时，使用固定的默认评审方案
        if (StringUtils.isBlank(sourceType) || sourceTypeSet.contains(sourceType)) {
            //设置默认评审方案
            if (this.getModel().getValue("scheme") == null) {
                // The fixed scheme is written only when the field is empty, so a scheme already
                // chosen is kept on reopening.
                this.getModel().setValue("scheme", 899232366998897664L);
            }
        } else {
            //根据条件查询评审方案
            QFilter qFilter = PatternFilterUtils.getSchemeFilter(this.getView());
            // A null filter is stored as null, which beforeF7Select treats as "no filter".
            // Otherwise the filter is serialized, because the page cache holds strings.
            if (qFilter == null) {
                this.getPageCache().put("query_qfilter", null);
            } else {
                this.getPageCache().put("query_qfilter", qFilter.toSerializedString());
            }
        }
        //设置前几名供应商是否必录
        this.setMustInput();
        // A blank rule defaults to "3".
        String negotiaterule = this.getModel().getDataEntity(true).getString("negotiaterule");
        if (negotiaterule == null || negotiaterule.length() == 0) {
            this.getModel().setValue("negotiaterule", "3");
        }

        // getInt gives 0 for an empty value, so both an unset value and an explicit 0 become 1.
        int topSupplier = this.getModel().getDataEntity(true).getInt("topsupplier");
        if (topSupplier == 0) {
            this.getModel().setValue("topsupplier", 1);
        }
        //设置方案默认值
        PatternFilterUtils.setSchemeDefaultValue(this.getView());
    }

    private void setRatioVisable() {
        // The same parent checks as in beforeBindData are repeated here because this method reads
        // the parent bill directly.
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        if ("bos_list".equals(parentView.getEntityId())) {
            return;
        }
        String sourceType = parentView.getModel().getDataEntity().getString("sourcetype.number");
        if (sourceType != null && SourceTypeEnums.SELL_OFF.getValue().equals(sourceType)) {
            // Only the SELL_OFF sourcing type hides these six fields; any other type leaves their
            // visibility unchanged.
            this.getView().setVisible(false, "ratio_tec", "ratio_biz", "ratio_oth", "ratio_syn", "ruleassess", "solereason");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each cast assumes these controls exist on the form as basedata fields.
        BasedataEdit schemeEdit = (BasedataEdit) this.getControl("scheme");
        schemeEdit.addBeforeF7SelectListener(this);

        BasedataEdit pkgSchemeEdit = (BasedataEdit) this.getControl("pkgscheme");
        pkgSchemeEdit.addBeforeF7SelectListener(this);

        BasedataEdit packageEdit = (BasedataEdit) this.getControl("package");
        packageEdit.addBeforeF7SelectListener(this);

        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        entry.addHyperClickListener(this);

        BasedataEdit negSchemeEdit = this.getView().getControl("negscheme");
        negSchemeEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The cast assumes these lookups open as list pages.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = null;
        switch (evt.getProperty().getName()) {
            case "scheme":
            case "pkgscheme":
                String queryFilter = this.getPageCache().get("query_qfilter");
                // With nothing cached, the scheme lookup opens unfiltered and in its default
                // order.
                if (null != queryFilter) {
                    qFilter = QFilter.fromSerializedString(queryFilter);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    // 排序
                    String orderBy = "matchfield desc,priority,modifytime desc";
                    showParameter.getListFilterParameter().setOrderBy(orderBy);
                }
                break;
            case "package":
                // 取项目
                qFilter = new QFilter("project.id", "=", PdsCommonUtils.object2Long(this.getModel().getValue("parentid")));
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "negscheme":
                // Negotiation schemes are filtered by SchemeFilterUtils using the projectf7
                // project and the "src_negscheme_filter" key.
                SchemeFilterUtils.setSchemeF7Filter(evt, this.getModel().getDataEntity().getDynamicObject("projectf7"), "src_negscheme_filter", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        DynamicObject data = this.getModel().getDataEntity(true);
        switch (opKey) {
            // The scheme operation is always cancelled; it only opens the selected scheme for
            // editing, and only when one is chosen (id not 0).
            case "scheme":
                //打开选择的评审方案
                long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
                if (schemeId != 0L) {
                    this.openSchemeForEdit(schemeId);
                }
                evt.setCancel(true);
                break;
            case "calculate":
                // Save is invoked first; calculate itself is not cancelled and proceeds
                // afterwards.
                this.getView().invokeOperation("save");
                break;
            case "submit":
                //提交时判断议价规则为前几名供应商时，前几名供应商是否为空
                String negotiaterule = data.getString("negotiaterule");
                // For example, rule "2" with topsupplier 0 shows a tip and cancels the submit,
                // while rule "3" with 0 passes.
                if (StringUtils.equals("2", negotiaterule)) {
                    int topSupplier = data.getInt("topsupplier");
                    if (topSupplier == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("前几名供应商不允许为空。", "SrcCompareConfigEdit_0", "scm-src-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                break;
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Changing the rule re-evaluates whether topsupplier is required.
        if (StringUtils.equals("negotiaterule", propertyName)) {
            this.setMustInput();
        }
    }

    /**
     * 设置前几名供应商是否必录
     */
    private void setMustInput() {
        DynamicObject data = this.getModel().getDataEntity(true);
        DecimalEdit control = (DecimalEdit) this.getView().getControl("topsupplier");
        String negotiaterule = data.getString("negotiaterule");
        // topsupplier is required only when the rule is exactly "2".
        if (StringUtils.equals("2", negotiaterule)) {
            control.setMustInput(true);
        } else {
            control.setMustInput(false);
        }
        // Reads the parent view's bill; without a parent view the fields stay as they are.
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        // When the parent bill's template entries include the src_bidopen_config component, both
        // score fields lose their field key and are hidden.
        List<String> compKey = TemplateUtil.getCompKeyListByTplEntry(parentView.getModel().getDataEntity(true), false);
        if (compKey.contains("src_bidopen_config")) {
            FieldEdit ismanualscore = (FieldEdit) this.getView().getControl("ismanualscore");
            ismanualscore.setFieldKey(null);
            ismanualscore.setVisible("visible", false);
            FieldEdit isbizscore = (FieldEdit) this.getView().getControl("isbizscore");
            isbizscore.setFieldKey(null);
            isbizscore.setVisible("visible", false);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        // Only the schemename column opens anything; it opens the pkgscheme of the clicked row,
        // and only if that row has one.
        if ("schemename".equals(fieldName)) {
            Object schemeObj = this.getModel().getValue("pkgscheme", rowIndex);
            if (schemeObj != null) {
                long schemeId = ((DynamicObject) schemeObj).getLong("id");
                this.openSchemeForEdit(schemeId);
            }
        }
    }

    /**
     * Opens the src_pattern bill for the given scheme id in edit status in a new main tab, passing
     * this page's primary key as "project".
     */
    private void openSchemeForEdit(long schemeId) {
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("project", this.getModel().getDataEntity().getPkValue());
        OpenFormUtils.openBillPage(this.getView(), "src_pattern", schemeId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, paraMap, null);
    }
}
