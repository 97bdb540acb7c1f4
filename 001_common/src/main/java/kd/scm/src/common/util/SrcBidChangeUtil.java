package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目变更单的公共方法
 */
public class SrcBidChangeUtil {

    /**
     * 取未处理（未审核）的变更单id
     *
     * @param entityName 变更单标识
     * @param fieldName  关联字段，如 project
     * @param value      关联字段的值，如项目id
     * @return 未审核变更单的id，没有时为null
     */
    public static Object getBidChangeObjId(String entityName, String fieldName, Object value) {
        QFilter filter = new QFilter(fieldName, "=", value);
        filter.and("billstatus", "!=", "C");
        DynamicObject bidChange = QueryServiceHelper.queryOne(entityName, "id", filter.toArray());
        return bidChange == null ? null : bidChange.get("id");
    }

    /**
     * 取组件所在的单据（如变更单）页面
     *
     * @param view 组件页面
     * @return 父页面，没有时为null
     */
    public static IFormView getParentView(IFormView view) {
        return view == null ? null : view.getParentView();
    }
}
