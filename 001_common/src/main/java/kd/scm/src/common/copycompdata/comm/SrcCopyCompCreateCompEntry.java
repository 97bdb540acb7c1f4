/*
 * Rebuilds the form's entryentity grid with one row per copyable component. It clears the grid and
 * reads the project from the form. It filters the shared component keys by the project's
 * managetype and tendertype, then matches them to the project's tplentry template rows. It fills
 * the rows inside beginInit/endInit, refreshes the grid and selects every created row. When no
 * project or a zero project id is set, it stops right after clearing, leaving the grid empty.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.copycompdata.SrcCopyCompDataUtils;

/**
 * @description：设置表单初始化完成后要赋值或者更新的组件列表信息
 */
public class SrcCopyCompCreateCompEntry implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext context) {
        createCompEntry(context);
    }

    /**
     * 
     * 方法描述：创建组件列表分录数据
     */
    private void createCompEntry(ExtPluginContext context){
        AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
        // 先清空分录原有数据
        model.deleteEntryData("entryentity");

        // 获取项目信息
        DynamicObject projectObj = context.getView().getModel().getDataEntity().getDynamicObject("project");
        if(null ==projectObj){
            return;
        }
        long projectId = projectObj.getLong("id");
        if(projectId == 0){
            return;
        }

        // 获取有效组件集合
        List<String> compKeyList = getValidCompKeyList(projectObj);

        // 获取组件模板信息
        DynamicObject sourceObj =  BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        DynamicObjectCollection compRows = sourceObj.getDynamicObjectCollection("tplentry");
        // Maps each non-blank tmp_bizobject to its first template row. For example, two rows with
        // bizobject src_x keep the earlier one, and rows with a blank bizobject are dropped.
        Map<String, DynamicObject> compKeyMap = compRows.stream().filter(e -> !StringUtils.isBlank(e.getString("tmp_bizobject"))).collect(Collectors.groupingBy(e -> e.getString("tmp_bizobject"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

        model.beginInit();

        // 新增分录并赋值
        TableValueSetter ts = new TableValueSetter(new String[]{});
        // index counts only keys that matched a template row. So rows are numbered 0..n-1 without
        // gaps even when some keys have no template, and indexList holds exactly those positions
        // for selection.
        int index = 0;
        List<Integer> indexList = new ArrayList<>(compKeyList.size());
        for (String compKey: compKeyList) {
            DynamicObject compRow = compKeyMap.get(compKey);
            if(null == compRow){
                continue;
            }
            ts.set("tmp_template", compRow.getLong("tmp_template.id"), index);
            ts.set("tmp_component", compRow.getLong("tmp_component.id"), index);
            ts.set("tmp_bizobject", compRow.getString("tmp_bizobject"), index);
            indexList.add(index);
            index++;
        }

        model.batchCreateNewEntryRow("entryentity", ts);

        model.endInit();

        context.getView().updateView("entryentity");

        // 选中指定行
        int[] selectIndexs = indexList.stream().mapToInt(Integer::intValue).toArray();
        EntryGrid entryGrid = context.getView().getControl("entryentity");
        entryGrid.selectRows(selectIndexs, 0);
    }

    /**
     * With managetype other than "3", src_itemsupplier is dropped; with "3", both
     * src_supplier_invite and src_supplier_select are dropped. Then tendertype "2" keeps select
     * over invite when both remain, and any other tendertype keeps invite over select. For
     * example, managetype "1", tendertype "1" and [src_supplier_invite, src_supplier_select,
     * src_itemsupplier] give [src_supplier_invite].
     */
    private List<String> getValidCompKeyList(DynamicObject projectObj){
        List<String> compKeyList = SrcCopyCompDataUtils.getValidCompKeyList();

        // 如果项目不是采招管一体化一体项目，则不需要复制指定到供应商组件
        if(!"3".equals(projectObj.getString("managetype"))){
            compKeyList.remove("src_itemsupplier");
        } else {
            compKeyList.remove("src_supplier_invite");
            compKeyList.remove("src_supplier_select");
        }

        if("2".equals(projectObj.getString("tendertype"))){
            // 不限制供应商，就一定要复制指定邀请的组建
            if(compKeyList.contains("src_supplier_select")){
                compKeyList.remove("src_supplier_invite");
            }
        } else {
            // 限制供应商，就一定要复制供应商邀请列表
            if(compKeyList.contains("src_supplier_invite")){
                compKeyList.remove("src_supplier_select");
            }
        }
        return compKeyList;
    }

}
