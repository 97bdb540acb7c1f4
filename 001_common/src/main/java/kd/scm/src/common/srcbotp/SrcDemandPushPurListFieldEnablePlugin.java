/*
 * Sets which fields of a child form can be seen or edited, depending on whether the parent bill
 * references an apply ("srcapply") or a demand ("source"). With neither reference, "bidmaterial"
 * is hidden and the material fields stay editable. With either one, "bidmaterial" is shown and the
 * material fields are locked. The import and copy-row buttons then show only when the demand's
 * "sceneitem" is false.
 */
package kd.scm.src.common.srcbotp;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 需求下推后，字段可见性控制
 *
 */
public class SrcDemandPushPurListFieldEnablePlugin implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        IFormView parentView = view.getParentView();
        // Without a parent view there is no bill to inspect, so the form keeps its current state.
        if (Objects.isNull(parentView)) {
            return;
        }
        DynamicObject applyObj = parentView.getModel().getDataEntity().getDynamicObject("srcapply");
        DynamicObject demandObj = parentView.getModel().getDataEntity().getDynamicObject("source");

        if (Objects.isNull(demandObj) && Objects.isNull(applyObj)) {
            view.setVisible(Boolean.FALSE, new String[]{"bidmaterial"});
            view.setEnable(Boolean.TRUE, -1, new String[]{"material", "materialnane", "qty", "unit", "category"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"bidmaterial"});
            // 下推后的物料和标包是联动的，物料相关字段不可修改
            view.setEnable(Boolean.FALSE, -1, new String[]{"material", "materialnane", "qty", "unit", "category"});
            // Defaults to true, so a bill that references only an apply hides the import and
            // copy-row buttons.
            boolean isByItem = true;
            if (!Objects.isNull(demandObj)) {
                isByItem = demandObj.getBoolean("sceneitem");
            }

            // 按明细时隐藏导入、复制行按钮
            view.setVisible(!isByItem, new String[]{"importbtn", "copyentryrow"});
        }

    }
}
