package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 邀请函的公共方法
 */
public class SrcNoticeSupUtil {

    /**
     * 打开单据的邀请函（src_noticesup，参数 billid）
     *
     * @param billObj 单据
     * @param view    单据页面
     */
    public static void showNoticeSup(DynamicObject billObj, IFormView view) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("billid", billObj.getPkValue());
        OpenFormUtils.openDynamicPage(view, "src_noticesup", ShowType.Modal, params, null);
    }

    /**
     * 提醒发送邀请函：提示信息给操作人
     *
     * @param view    单据页面
     * @param billObj 单据
     * @param opKey   操作
     * @param param   其他参数
     * @param message 提示信息
     */
    public static void notifySupplier(IFormView view, DynamicObject billObj, String opKey, Object param, String message) {
        view.showMessage(message);
    }
}
