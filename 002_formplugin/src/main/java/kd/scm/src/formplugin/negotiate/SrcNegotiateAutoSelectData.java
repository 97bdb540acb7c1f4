/*
 * In the "entryentity" grid, selects the rows whose "srcentryid" is among the purchase-list ids
 * that the project's automatic-negotiation filter scheme returns. getPurlistIds gets the filter
 * and then the matching ids from SrcNegotiateFacade. If either is missing, it sets a failure
 * message and returns null. autoSelectData then returns quietly, because the message is already
 * set, and it fails with its own message only when no grid row matches. The chosen indexes are
 * selected in the grid and also stored on the context.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class SrcNegotiateAutoSelectData implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.autoSelectData(context);
    }

    private void autoSelectData(ExtPluginContext context) {
        Set<Long> entryIds = this.getPurlistIds(context);

        if (null == entryIds || entryIds.size() == 0) {
            return;
        }
        DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("entryentity");

        // The index counts each row's position in the collection, which is the grid row index; for
        // example, if only the third row matches, selectIndexs is {2}.
        int index = 0;
        List<Integer> indexList = new ArrayList<>(entryIds.size());
        for (DynamicObject row : rows) {
            if (entryIds.contains(row.getLong("srcentryid"))) {
                indexList.add(index);
            }
            index++;
        }
        if (indexList.size() == 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("没有符合“自动议价筛选方案”的标的，无法自动发起议价", "SrcNegotiateAutoSelectData_0", "scm-src-formplugin", new Object[0]));
            return;
        }

        int[] selectIndexs = indexList.stream().mapToInt(Integer::intValue).toArray();
        EntryGrid entryGrid = (EntryGrid) context.getView().getControl("entryentity");
        entryGrid.selectRows(selectIndexs, 0);
        context.setSelectIndexs(selectIndexs);
    }

    /**
     * Both failure paths return null, not an empty set, and both have already set succed to false
     * and a message, so the caller only has to stop.
     */
    protected Set<Long> getPurlistIds(ExtPluginContext context) {
        QFilter qfilter = SrcNegotiateFacade.getNegExtFilter(context.getProjectId());
        if (null == qfilter) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("未设置或未启用“自动议价筛选方案”，无法自动发起议价", "SrcNegotiateAutoSelectData_3", "scm-src-formplugin", new Object[0]));
            return null;
        }
        Set<Long> purlistIds = SrcNegotiateFacade.getNegExtFilterPurlistIds(qfilter);
        if (null == purlistIds || purlistIds.size() == 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("没有符合“自动议价筛选方案”的标的，请先填写份额并进行综合计算",
                "SrcNegotiateAutoSelectData_2", "scm-src-formplugin", new Object[0]));
            return null;
        }

        return purlistIds;
    }
}
