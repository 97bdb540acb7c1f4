/*
 * Static helpers for project change bills: finding an unprocessed change bill, running the common
 * submit check, getting or creating the change component data, and writing the change log.
 */
package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.TemplateUtil;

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
        // Any billstatus other than C counts as unprocessed.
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

    /**
     * 变更校验的公共检查：变更单须有寻源项目和变更组件数据
     *
     * @param validateEvent 校验事件
     * @param compKey       变更组件标识，如 src_timechg
     * @return 校验结果，成功时带出寻源项目和变更组件数据
     */
    public static ValidateResult commonValidate(ValidateEvent validateEvent, String compKey) {
        ValidateResult result = new ValidateResult();
        DynamicObject projectObj = validateEvent.getObj().getDynamicObject("project");
        // The project check runs first, so a bill missing both project and component data reports
        // only the project message.
        if (null == projectObj) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("寻源项目不允许为空", "SrcBidChangeUtil_0", "scm-src-common"));
            return result;
        }
        // 变更组件数据：优先取参数中的数据，否则取已保存的数据
        Map<String, Object> params = validateEvent.getParams();
        // params can be null, or can hold a value under compKey that is not a DynamicObject; in
        // both cases the saved component data is used instead.
        Object compObj = null == params ? null : params.get(compKey);
        if (!(compObj instanceof DynamicObject)) {
            compObj = TemplateUtil.getCompData(validateEvent.getObj(), compKey);
        }
        if (null == compObj) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("请确认已【保存】数据，如未保存数据，将无法提交成功", "SrcBidChangeUtil_1", "scm-src-common"));
            return result;
        }
        // The project is reloaded in full from src_project by its pk, rather than using the
        // reference held on the change bill.
        result.setProjectObj(BusinessDataServiceHelper.loadSingle(projectObj.getPkValue(), "src_project"));
        result.setChgCompObj((DynamicObject) compObj);
        return result;
    }

    /**
     * 取变更单的变更组件数据（变更单模板的第一个组件），没有时新建
     *
     * @param context 扩展插件上下文，单据为变更单
     * @return 变更组件数据
     */
    public static DynamicObject createBidChangeComp(ExtPluginContext context) {
        DynamicObject bidChange = context.getBillObj();
        // Only the first component key of the bill's template is used, so the template must list
        // at least one.
        String compKey = TemplateUtil.getAllCompKeyListByTplEntry(bidChange).get(0);
        DynamicObject compObj = TemplateUtil.getCompData(bidChange, compKey);
        if (null == compObj) {
            // New data is created under src_bidchange for this bill id, and it is not saved here.
            compObj = TemplateUtil.createCompData("src_bidchange", context.getBillId(), compKey);
        }
        return compObj;
    }

    /**
     * 记录变更日志
     *
     * @param bidChange 变更单
     * @param message   变更结果
     */
    public static void log(DynamicObject bidChange, String message) {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("project", bidChange.getLong("project.id"));
        paramMap.put("billid", bidChange.getPkValue());
        paramMap.put("entitykey", "src_bidchange");
        paramMap.put("opkey", "change");
        // optype carries the change bill number, while opkey is fixed to "change".
        paramMap.put("optype", bidChange.getString("billno"));
        paramMap.put("reason", message);
        PdsBizOperateLogUtils.recordBizOpLog(paramMap);
    }
}
