/*
 * Helpers for the direct-purchase form and its entry grid. They copy the purchasing org from the
 * chosen source and restrict F7 lookups: source projects by org, demand rows by the parent form's
 * source, and materials by the row's category. They fill entry fields from the picked demand
 * record, give a 100% order ratio to a demand with a single winning row, and link entries to the
 * parent project before saving. Parent and child pages are reached through `getParentView` and
 * through page ids cached in `SrcAppCache`, and edits made on another page are pushed to the
 * client with `sendFormAction`.
 */
package kd.scm.src.common.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 直购单据类辅助工具
 *
 */
public class SrcComDiretUtil {

    /**
     * Copies the selected source's org into this form's `org` field. If there is no source, or the
     * source has no org, `org` keeps its current value.
     */
    public static void setPurorgBySource(final IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject source = model.getDataEntity().getDynamicObject("source");
        if (null != source) {
            DynamicObject org = source.getDynamicObject("org");
            if (Objects.nonNull(org))
                model.setValue("org", org.getPkValue());
        }

    }

    /**
     * 根据采购组织过滤寻源项目列表
     *
     * @param beforeF7SelectEvent 过滤条件
     * @param dataModel           当前组织
     */
    public static void setSourceSelect(BeforeF7SelectEvent beforeF7SelectEvent,
                                       IDataModel dataModel) {
        // The cast assumes the F7 opens as a list.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent
                .getFormShowParameter();
        // Matches projects on the id held in `org_tmp`, not on `org`.
        QFilter qFilter = new QFilter("org", "=", dataModel.getDataEntity().getLong("org_tmp.id"));
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 设置份额有且只有一个时为百分百
     *
     * @param dataEntity
     */
    public static void setOnlySupProportion(final DynamicObject dataEntity) {
        // 按寻源需求对中标行分组
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // Keeps only winning rows (`result` "1") that point at a demand, and groups them by demand
        // id. For example, two winning rows for demand D1 and one for D2 give D1→[r1,r2] and
        // D2→[r3].
        Map<String, List<DynamicObject>> collect = entryEntity.stream().filter(
                row -> "1".equals(row.getString("result")) && null != row.getString("bidmaterial")).collect(Collectors.groupingBy(row -> row.getString("bidmaterial")));
        // Only a demand with exactly one winning row gets `orderratio` 100. In the example, r3
        // becomes 100 and r1 and r2 are left as they are. Losing rows are never touched.
        collect.forEach((key, val) -> {
            if (val.size() == 1) {
                DynamicObject row = val.get(0);
                row.set("orderratio", 100);
            }
        });

    }

    /**
     * Runs only when this form is open under a parent of entity `parentEntityId`. It loads the
     * parent bill as an `src_projectf7` record by the parent's pk.
     */
    public static void updatePurListEntry(final IFormView view, String parentEntityId) {
        IFormView parentView = view.getParentView();
        if (null == parentView) return;
        String entityId = parentView.getEntityId();
        if (!entityId.equals(parentEntityId)) return;
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentView.getModel().getDataEntity().getPkValue(), "src_projectf7");
        // 当前页面数据模型
        DynamicObject dataEntity = view.getModel().getDataEntity();
        DynamicObjectCollection direPurList = dataEntity.getDynamicObjectCollection("entryentity");
        // Every entry is stamped with the parent project, and `purlist_id` gets the entry's own
        // pk.
        for (DynamicObject direPur : direPurList) {
            direPur.set("project", obj);
            direPur.set("purlist_id", direPur.getPkValue());
        }
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * setSourceToPurList
     * 设置直购来源为采购清单分录来源
     */

    public static void setSourceToPurList(final IFormView view, String entityId) {
        // 寻源分录页面
        String srcListDirectId = SrcAppCache.get(entityId, String.class, view);
        // The sourcing-entry page id is cached under `entityId`. With no cached id there is no
        // page to update.
        if (StringUtils.isEmpty(srcListDirectId)) {
            return;
        }
        IFormView srcListDirectView = view.getView(srcListDirectId);
        IDataModel srcListDirectModel = srcListDirectView.getModel();
        // 父界面
        DynamicObject sourceDynamicObject = view.getModel().getDataEntity().getDynamicObject("source");
        // Passes the source id as a string, or null when the source is cleared, so the sub-page
        // follows both cases.
        srcListDirectModel.setValue("source", sourceDynamicObject == null ? null : sourceDynamicObject.getString("id"));
        // 刷新寻源分录界面
        view.sendFormAction(view.getView(srcListDirectId));
    }

    /**
     * Restricts the demand F7 to demands of the parent form's selected source. With no parent
     * view, the F7 opens unfiltered.
     */
    public static void setBidmaterialFilter(BeforeF7SelectEvent beforeF7SelectEvent, final IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        if (parentView.getModel().getValue("source") != null) {
            QFilter qFilter = new QFilter("source", "=", parentView.getModel().getDataEntity().getString("source.id"));
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
                    .getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            // With no source on the parent, the user is told to pick one and the F7 is cancelled.
            view.showMessage(ResManager.loadKDString("请选择寻源需求", "SrcComDiretUtil_0", "scm-src-common", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
    }

    /**
     * Both the row's demand and its category must be set, checked in that order. The first missing
     * one shows its message and cancels the F7.
     */
    public static void setMaterialFilter(BeforeF7SelectEvent beforeF7SelectEvent, final IFormView view, int row) {
        // 判断寻源需求名称是否选择
        if (view.getModel().getValue("bidmaterial", row) == null) {
            view.showMessage(ResManager.loadKDString("请选择寻源需求名称", "SrcComDiretUtil_1", "scm-src-common", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // 判断分录品类是否选择
        if (view.getModel().getValue("category", row) == null) {
            view.showMessage(ResManager.loadKDString("请选择本行分录的品类", "SrcComDiretUtil_2", "scm-src-common", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject category = (DynamicObject) view.getModel().getValue("category", row);
        // Limits materials to those whose `group` is this row's category.
        QFilter categoryQFilter = new QFilter("group.id", "=", category.getLong("id"));
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
                .getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(categoryQFilter);
    }

    /**
     * 带出需求相关字段
     *
     * @param view
     * @param rowIndex
     */
    public static void setMaterialnamePro(final IFormView view, int rowIndex) {
        // Syncs seven row fields with the row's current `bidmaterial`, using the model's
        // `setValue` at `rowIndex`.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject oldBidmaterial = entryEntity.get(rowIndex).getDynamicObject("bidmaterial");
        // When the demand is cleared, all seven dependent fields are cleared with it.
        if (oldBidmaterial == null) {
            view.getModel().setValue("material", null, rowIndex);
            view.getModel().setValue("category", null, rowIndex);
            view.getModel().setValue("unit", null, rowIndex);
            view.getModel().setValue("materialnane", null, rowIndex);
            view.getModel().setValue("reqfrequency", null, rowIndex);
            view.getModel().setValue("reqdepart", null, rowIndex);
            // 需求备注
            view.getModel().setValue("note1", null, rowIndex);
        } else {
            // 重新查询bidmaterial基础资料
            DynamicObject bidmaterial = BusinessDataServiceHelper.loadSingle(oldBidmaterial.getPkValue(), "src_demandf7two");
            // Fields are copied from the reloaded demand record. A missing reference is written as
            // 0L rather than null, and `materialname`/`indicate1` go to
            // `materialnane`/`reqfrequency`.
            view.getModel().setValue("material", bidmaterial.getDynamicObject("material1") == null ? 0L : bidmaterial.getDynamicObject("material1").getPkValue(), rowIndex);
            view.getModel().setValue("category", bidmaterial.getDynamicObject("category2") == null ? 0L : bidmaterial.getDynamicObject("category2").getPkValue(), rowIndex);
            view.getModel().setValue("unit", bidmaterial.getDynamicObject("unit2") == null ? 0L : bidmaterial.getDynamicObject("unit2").getPkValue(), rowIndex);
            view.getModel().setValue("materialnane", bidmaterial.getString("materialname"), rowIndex);
            view.getModel().setValue("reqfrequency", bidmaterial.getString("indicate1"), rowIndex);
            view.getModel().setValue("reqdepart", bidmaterial.getDynamicObject("reqorg") == null ? 0L : bidmaterial.getDynamicObject("reqorg").getPkValue(), rowIndex);
            // 需求备注
            view.getModel().setValue("note1", bidmaterial.getString("reqdescribe"), rowIndex);
        }
    }
}
