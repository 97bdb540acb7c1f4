// Stand-in for the sibling library: the one row selected in a list form (a business error otherwise), or
// the project of a scorer list's one selected row.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListSelectUtils {

    public static long selectOne(IFormView view) {
        BillList list = view.getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "ListSelectUtils_0", "scm-pds-common"));
        }
        if (pks.length > 1) {
            throw new KDBizException(ResManager.loadKDString("只能选择一条数据。", "ListSelectUtils_1", "scm-pds-common"));
        }
        return PdsCommonUtils.object2Long(pks[0]);
    }

    /** The project of the one row selected in a scorer's list, else 0 (no choice, nothing refused). */
    public static long selectOneFromScorerF7(IFormView view) {
        BillList list = view.getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObject row = pks.length == 1 ? BusinessDataServiceHelper.loadSingle(pks[0], list.getBillFormId()) : null;
        return row == null ? 0L : row.getLong("project.id");
    }
}
