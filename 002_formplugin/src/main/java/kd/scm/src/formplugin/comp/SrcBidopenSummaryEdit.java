/*
 * Drives a bid-opening summary grid that sits inside a parent bill view. Before binding, it caches
 * the parent view under "src_compare" keyed by this page's id, then fills the "entryentity" grid
 * through SrcBidSummaryUtils. A hyperlink click on one of six status columns first checks, against
 * the parent bill, whether tender details may be shown. If they may, it queries the
 * src_bidopensupplier rows of the current bill and groups supplier ids under "packageId_column"
 * keys. It then opens a modal supplier form with the set that matches the clicked row's package
 * and column.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.GridColorStyleUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidSummaryUtils;

public class SrcBidopenSummaryEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the grid is what routes its hyperlink cell clicks to hyperLinkClick
        // below.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        // With no parent view, nothing is cached or summarized and the grid keeps whatever was
        // bound.
        if (null == parentView) {
            return;
        }
        SrcAppCache.put("src_compare", this.getView().getPageId(), parentView);
        SrcBidSummaryUtils.summaryAndDisplay(this.getModel(), "", "entryentity");

    }

    /**
     * 设置指定列的字体颜色或背景色
     */
    public void setGridColor() {
        // GridColorStyleUtils receives its settings through this map: rows whose isvalid value is
        // "1" get a red font, and the null backcolor leaves the background unchanged.
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("view", this.getView());
        paraMap.put("entryname", "entryentity");
        paraMap.put("fieldname", "isvalid");    //条件字段
        List<String> statusList = new ArrayList<>();
        statusList.add("1");
        paraMap.put("condition", statusList);
        paraMap.put("forecolor", "#ff0000");    //字体颜色
        paraMap.put("backcolor", null);
        GridColorStyleUtils.setGridColor(paraMap);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        // Only these six columns react; a click on any other hyperlink field does nothing.
        switch (fieldName) {
            case "isvalid":
            case "isinvite":
            case "ispayfee":
            case "isconfirm":
            case "istender":
            case "isdiscard":
                // 是否显示开标过程中的投标情况信息
                if (PdsCommonUtils.isShowTenderBeforeBidOpen(this.getView().getParentView().getModel().getDataEntity())) {
                    this.openSupplierModel(rowIndex, fieldName);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请在开标之后再查看详情", "SrcBidopenSummaryEdit_0", "scm-src-formplugin", new Object[0]));
                }
                break;
            default:
                break;

        }

    }

    /**
     * 查看供应商
     *
     * @param rowIndex  行号
     * @param fieldName 字段名称
     */
    private void openSupplierModel(int rowIndex, String fieldName) {
        // setPropertys fills the list with the column names to tally; 7 is only the list's
        // starting capacity.
        List<String> propertys = new ArrayList<>(7);
        SrcBidSummaryUtils.setPropertys(propertys);

        Object packageInfo = this.getModel().getValue("package", rowIndex);
        //包ID
        String supplierKey = "0";
        if (packageInfo != null) {
            supplierKey = ((DynamicObject) packageInfo).getString("id");
        }

        //统计KEY=包ID_字段名
        String key_property = supplierKey + "_" + fieldName;

        Map<String, HashSet<String>> summaryMap = new HashMap<>();
        // The whole map is rebuilt from the database on every click; nothing carries over between
        // clicks.
        summary(summaryMap, propertys);

        Set<String> supplierIdSet = summaryMap.get(key_property);

        // If no supplier qualifies for this package and column, no form opens and no message is
        // shown.
        if (supplierIdSet != null && !supplierIdSet.isEmpty()) {
            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("supplier", supplierIdSet);
            // The modal receives the supplier id set under "supplier" and reports back to this
            // plugin with the action id "supplierid".
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("src_supplierselect", paramMap, new CloseCallBack(this, "supplierid"), ShowType.Modal));
        }

    }

    /**
     * Fills summaryMap with, for each "package_property" key, the set of supplier ids whose
     * bid-open row passes SrcBidSummaryUtils.isValid for that property; a set holds each supplier
     * only once even when several rows repeat it.
     */
    public void summary(Map<String, HashSet<String>> summaryMap, List<String> propertys) {
        long billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        // Only rows belonging to this bill are read, matched on billid against the bill's primary
        // key, and they are ordered by package.
        QFilter qFilter = new QFilter("billid", "=", billId);
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", true);
        DynamicObjectCollection objs = QueryServiceHelper.query("src_bidopensupplier", selectFields, new QFilter[]{qFilter}, "package");

        // An empty result leaves the map empty, so the caller finds no set and opens nothing.
        if (objs == null || objs.size() == 0) {
            return;
        }

        for (DynamicObject obj : objs) {
            //包ID
            String key = obj.getString("package");
            //供应商ID
            String supplier = obj.getString("supplier");
            // Rows with no package are skipped because they cannot form a key.
            if (key == null) {
                continue;
            }

            for (String property : propertys) {
                //统计KEY=包ID_字段名
                String key_property = key + "_" + property;

                boolean isValid = SrcBidSummaryUtils.isValid(property, obj);
                //已选的供应商
                HashSet<String> supplierIdSet = null;
                // For example, a row with package 1001, supplier 55 and a passing isvalid check
                // adds 55 to the set under "1001_isvalid", creating the set on first use.
                if (isValid) {
                    supplierIdSet = summaryMap.get(key_property);
                    if (supplierIdSet != null) {
                        supplierIdSet.add(supplier);
                        summaryMap.put(key_property, supplierIdSet);
                    } else {
                        supplierIdSet = new HashSet<>();
                        supplierIdSet.add(supplier);
                        summaryMap.put(key_property, supplierIdSet);
                    }
                }
            }
        }
    }


}
