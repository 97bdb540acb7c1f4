/*
 * Opens the sourcing applications linked to the current project. It first reads source entry ids
 * from the project's purchase-list rows, then maps those entry ids back to the src_apply bills
 * that own them, and finally opens either that one bill or a list filtered to the matched bills.
 * If either query finds nothing, it shows a tip notification and stops. If opening the page throws
 * an exception, the error is shown as a tip instead of being propagated.
 */
package kd.scm.src.common.bizquery;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;

public class SrcBizQuerySrcApply implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    /**
     * 处理扩展事件
     *
     * @param context 扩展事件的上下文
     */
    @Override
    public void process(ExtPluginContext context) {
        // 获取关联寻源申请单
        QFilter purlistFilter = new QFilter("project", "=", context.getProjectId());
        // Rows whose sourceentryid equals the space character are excluded, so only rows carrying
        // a source entry reference feed the next query.
        purlistFilter.and("sourceentryid", "!=", Character.valueOf(' '));
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
                "sourceentryid", purlistFilter.toArray());
        // 判断是否存在关联对象
        if (null == rows || rows.size() == 0) {
            context.getView().showTipNotification(
                    ResManager.loadKDString("无符合条件的记录。", "SrcBizQuerySrcApply_0", "scm-src-common", new Object[0]));
            return;
        }
        // 获取寻源申请分录id
        Set<Long> entryIds = rows.stream().map(e1 -> e1.getLong("sourceentryid"))
                .collect(Collectors.toSet());
        // 从寻源申请分录反查关联的寻源申请单
        QFilter applyFilter = new QFilter("entryentity.id", "in", entryIds);
        // Filtering on the entry id field can return the same bill id once per matched entry,
        // which is why the ids are de-duplicated below.
        rows = QueryServiceHelper.query("src_apply", "id", applyFilter.toArray());
        // 判断是否存在关联的寻源申请单
        if (null == rows || rows.size() == 0) {
            context.getView().showTipNotification(
                    ResManager.loadKDString("无符合条件的记录。", "SrcBizQuerySrcApply_0", "scm-src-common", new Object[0]));
            return;
        }
        // The duplicates are removed so the size check counts bills, not entries; for example, ids
        // [5, 5, 9] become [5, 9] and open as a list.
        List<Long> applyIds = rows.stream().map(e1 -> e1.getLong("id"))
                .distinct().collect(Collectors.toList());
        try {
            // 关联申请单存在多张则以多选模式打开列表
            if (applyIds.size() == 1) {
                // With exactly one bill, the bill opens directly in view mode in a new main tab.
                OpenFormUtils.openBillPage(context.getView(), "src_apply", applyIds.get(0),
                        BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
            } else {
                // The filter is rebuilt on bill id because the earlier entry-id filter does not
                // fit the src_apply list.
                applyFilter = new QFilter("id", "in", applyIds);
                OpenFormUtils.openListPage(context.getView(), "src_apply",
                        ShowType.MainNewTabPage, null, applyFilter, null);
            }
        } catch (Exception e) {
            // Any failure while opening either page, including a missing permission, is reported
            // as a tip.
            context.getView().showTipNotification(ResManager.loadKDString("无符合条件的记录，或没有寻源申请权限。", "SrcBizQuerySrcApply_1", "scm-src-common", new Object[0]));
        }
    }
}
